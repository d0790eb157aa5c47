/*
 * Runs one tile-map battle between the two armies listed in WarMapScreen.battles. startBattle
 * loads the unit art and the map and places each army around its castle. After that, tick advances
 * one step per call and paint draws the result through renderFrame. keyPressed stores keys in the
 * static keyCode; tick reads it and often sets it to -99, so one press acts only once. The flow is
 * driven by battleMode for the map modes and by the aiState machine in handleIdle for computer
 * sides. Duels hand control to two BattleView objects. Once a result is set, tickTurn starts a
 * fade, resolveCapturedArmies writes the prisoners back, and control returns to the map screen.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen extends ScreenBase {

	/**
	 * Tile index last examined by scoreMoveValue, kept so its exception handler can print it.
	 */
	int lastTerrainIndex = 0;
	boolean paused = false;
	public final byte unitCapSide;
	public final byte unitCapBlock;
	public final byte unitCapHalf;
	/**
	 * Frame counter for the turn banners in renderFrame. The turn banner stops once it passes 5
	 * while turnCounter is 2, and the lord's start banner shows while it is between 6 and 9.
	 */
	byte idleCounter;
	boolean showBanner;
	/**
	 * Set when a retreat is confirmed in tick. resolveCapturedArmies reads it and skips its second
	 * prisoner roll.
	 */
	boolean retreated;
	/**
	 * Two rows of three tile codes. Column 0 receives castle tile codes read from the map in
	 * loadLevel. Columns 1 and 2 hold the army-coloured frames set in loadUnits. tileVariantFor
	 * looks tiles up here.
	 */
	byte[][] tileVariants;
	/**
	 * While true, tick handles only the yes/no keys for the end-turn or retreat question, and
	 * paint draws the question box.
	 */
	boolean replyMenuOpen;
	boolean replyIsRetreat;
	/**
	 * Counts rounds from 1. tickTurn gives result 1 once it passes 30.
	 */
	byte turnNumber;
	byte turnSide;
	boolean showStartText;
	/**
	 * Owner of each army, copied from battles in loadLevel. renderFrame uses it to pick the lord
	 * name shown when a side starts acting.
	 */
	byte[] sideGroup;
	String[] replyLabels;
	static AnimatedSprite unitSprite;
	/**
	 * Outcome written by tickTurn and by the retreat confirmation. resolveCapturedArmies copies it
	 * to side 0, where 0 makes side 0 the winner. tickTurn treats any value other than -1 as a
	 * decided battle.
	 */
	public static byte battleResult;
	public static boolean battleOver;
	static final byte ACTION_NONE = 0;
	static final byte ACTION_BUY = 1;
	static final byte ACTION_OCCUPY = 2;
	static final byte ACTION_REPAIR = 3;
	static final byte ACTION_ATTACK = 4;
	static final byte ACTION_RAISE = 5;
	static final byte ACTION_MOVE = 6;
	static final byte ACTION_END_MOVE = 7;
	static final byte ACTION_RESERVED = 8;
	static final byte ACTION_LAST = 9;
	boolean battleStarted;
	/**
	 * First tile code of the owned-tile range. Map bytes from here up are paired codes whose index
	 * is (code - 37) / 2. tileIndexIn reads them this way.
	 */
	static final byte TILE_PROP_BASE = 37;
	/**
	 * 0 makes the next tick run startBattle. 1 is the running battle; other values make tick do
	 * nothing.
	 */
	public static byte phase = 0;
	/**
	 * Key stored by keyPressed as a byte. -99 means no key, set on release or after a press has
	 * been used.
	 */
	public static byte keyCode = -1;
	/**
	 * Last key tick saw. A key still present on the next tick becomes -99, so each press acts
	 * once.
	 */
	public static byte lastKeyCode = -98;
	/**
	 * paint draws the battle frame only while this is 0. tick sets it after startBattle.
	 */
	public static byte nextPhase = -1;
	public boolean menuOpen;
	public static byte noKey = -1;
	public static final byte ACTION_FIRST_ID = 7;
	/**
	 * While false, beginAttack always uses the quick on-map exchange (battleMode 6) instead of the
	 * duel scene.
	 */
	static boolean duelScene = false;
	/**
	 * Menu entries compared as strings in onMenuAction. They are either actionNames entries chosen
	 * by setMenu or the replyOptions pair.
	 */
	public static String[] menuItems;
	public byte menuIndex;
	public boolean needsReload;
	/**
	 * Height in pixels of the bottom information bar. It is also the value selectGauge must reach
	 * before nextTurn runs.
	 */
	public static byte bottomBarHeight = 32;
	public int viewWidth;
	public int viewHeight;
	public int halfScreenWidth;
	public int halfScreenHeight;
	public int turnTimeLimit;
	public int turnTimeStep;
	/**
	 * startBattle sets this to 1. The closing steps in tickTurn and the castle-to-side numbering
	 * in loadLevel only run at 1.
	 */
	public byte gameMode;
	public static int maxTextureSize = 1024;
	public static int maxBufferSize = 2048;
	/**
	 * Parallel to actionLabels. Both are indexed by the action codes from buildMenu: 1 OCCUPY, 3
	 * ATTACK, 5 MOVE, 6 END MOVE.
	 */
	public String[] actionNames;
	public String[] actionLabels;
	// 命令行显示的字符串
	String[] menuLabels;
	/**
	 * Labels for ending the round and retreating. They appear as a menu when fire is pressed on an
	 * empty cell, are matched in onMenuAction, and entry 0 prefixes the round banner.
	 */
	public String[] replyOptions;
	public AnimatedSprite mapSprite;
	public AnimatedSprite cursorSprite;
	public AnimatedSprite cursorCopySprite;
	/**
	 * One entry per startPositions row. Only rows on terrain 8 get a smoke sprite, which tick
	 * restarts at random while battleMode is 0.
	 */
	public AnimatedSprite[] tileSprites;
	public AnimatedSprite menuSprite;
	public AnimatedSprite smokeSprite;
	public AnimatedSprite sparkEffectSprite;
	public AnimatedSprite redSparkSprite;
	public AnimatedSprite sparkSprite;
	public AnimatedSprite hudIconsSprite;
	public AnimatedSprite smokeSparkSprite;
	public AnimatedSprite flyingEffect;
	/**
	 * Targets the cursor cycles through in battleMode 3 (attack) or 2. It is an empty array after
	 * resetSelection.
	 */
	public Unit[] actionTargets;
	public Unit selectedUnit;
	/**
	 * One leader unit per side, created from leaderIndex in loadLevel. tickTurn ends the battle
	 * when side 0's leader is missing or has actionState 3.
	 */
	public Unit[] sideUnits;
	public Unit[][] sideUnitsPerSide;
	/**
	 * Unit whose hp reached 0. Once 300 ms have passed since lastDamageTime, tick gives it
	 * actionState 3 and removes it.
	 */
	public Unit killedUnit;
	/**
	 * Target in actionState 4 hit by beginAttack. tick counts dyingTimer down and then rewrites
	 * its tile to code 27.
	 */
	public Unit dyingUnit;
	public Unit deadUnit;
	/**
	 * Pair fought by the battleMode 6 exchange or the duel. finishCombat clears both.
	 */
	public Unit attackerUnit;
	public Unit defenderUnit;
	// 紧随光标的士兵
	public Unit hoverUnit;
	public Unit effectTarget;
	// 镜头跟随的单位
	public Unit focusUnit;
	public Unit moveTargetUnit;
	/**
	 * Target the AI chose for the ability-32 action, handled through spawnSparks. It excludes
	 * moveTargetUnit.
	 */
	public Unit moveTargetSpell;
	/**
	 * Unit found by selectUnit on the best cell of the unit being planned. handleIdle plans it
	 * next.
	 */
	public Unit lockedUnit;
	/**
	 * Filled by collectUnits(0, -1, activeSide): the living typeId 0 units of the active side.
	 * selectUnit scores them as targets.
	 */
	public Unit[] enemyCandidates;
	/**
	 * Reservation per startPositions slot. selectUnit puts a unit here when it heads for that
	 * tile, and scoreMoveValue applies a penalty to cells reserved by others.
	 */
	public Unit[] unitAtTile;
	// 游标移动间隔
	public long lastMoveTime;
	public static final int[][][] colorTable = { new int[0][],
			{ { 150, 217, 244 }, { 65, 149, 233 }, { 0, 100, 198 }, { 12, 53, 112 } },
			{ { 244, 158, 156 }, { 219, 36, 113 }, { 161, 0, 112 }, { 95, 5, 120 } },
			{ { 0, 118, 150 }, { 0, 65, 114 }, { 0, 43, 75 }, { 0, 22, 48 } } };
	/**
	 * Indexed by the terrain type from terrainAt. It is shown after a dot in the bottom bar and
	 * added to every AI cell score.
	 */
	public static final byte[] terrainCost = { 0, 5, 10, 10, 15, 0, 5, 15, 15, 15 };
	/**
	 * Indexed by terrain type. scoreMoveValue adds 20 on cells with a value of 1 or less when
	 * heading for a goal.
	 */
	public static final byte[] terrainDefense = { 1, 1, 2, 2, 3, 3, 1, 1, 1, 1 };
	public int tileOffset;
	/**
	 * Terrain type per tile code, read from tiles0.prop in loadAssets. Type 9 cells act as castles
	 * and type 8 cells as capturable sites in this class.
	 */
	public byte[] tileProps;
	// 地图宽度px
	public int mapPixelWidth;
	// 地图高度px
	public int mapPixelHeight;
	// 视窗起始坐标
	public int viewX;
	public int viewY;
	// 地图行列
	public int mapCols;
	public int mapRows;
	// 游标位置
	public int cursorCol;
	public int cursorRow;
	// 地图数据
	public byte[][] tileMap;
	/**
	 * Map mode seen in tick: 0 idle, 1 one tick after a capture, 2 and 3 target choice, 4 turn
	 * gauge, 5 post-move menu, 6 quick attack, 7 choosing a destination, 8 closing fade, 9 a unit
	 * walking.
	 */
	public byte battleMode;
	// 暂时保存的battleMode
	public byte savedBattleMode;
	public long nowTime;
	public int actionIndex;
	/**
	 * Tile a human unit left. Cancelling the post-move menu puts the unit back here.
	 */
	public int moveStartX;
	public int moveStartY;
	// 部队可移动范围
	public byte[][] moveMap;
	/**
	 * While true, drawMap overlays moveMap cells that are above 0 with a hatch.
	 */
	public boolean selectionLocked;
	/**
	 * Changes the hatch colour to red. It is set for attack and ability-32 ranges and cleared for
	 * movement.
	 */
	public boolean cursorHidden;
	public boolean showCursor;
	public Vector allUnits;
	/**
	 * Vector of short[] {column, row} cells from Unit.buildPath, drawn as a line in renderFrame.
	 */
	public Vector movePath;
	public int gaugeStep;
	public long phaseStartTime;
	public byte sideCount;
	/**
	 * Maps a castle tile index to its side number, or -1. loadLevel fills it in the order castles
	 * appear in the map.
	 */
	public byte[] castleSideIndex;
	/**
	 * Castle tile index per side. isCastleOf compares against it, and captures paint tiles with
	 * the capturing side's entry.
	 */
	public byte[] castleTileOwner;
	/**
	 * Team per side. belongsToSide treats sides with the same value as one owner, and AI scoring
	 * uses it to tell friend from foe.
	 */
	public byte[] sideFacing;
	public byte activeSide;
	public short turnsTaken;
	public int[] sideUnitCount;
	// 阵营游标位置
	public byte[][] sideCursor;
	/**
	 * Controller per side: 0 runs handleIdle, other values take keys when canAct allows, and
	 * nextTurn skips 2.
	 */
	public byte[] sideAi;
	/**
	 * Sprites updated and drawn every tick in map mode, such as damage and heal numbers and
	 * effects. They are removed once no longer alive.
	 */
	public Vector floatingTexts;
	/**
	 * Sprites spawned during a tick. They join floatingTexts only at the end of that tick.
	 */
	public Vector pendingEffects;
	public long lastDamageTime;
	public byte raiseKind;
	public long deathTime;
	/**
	 * Ticks left before dyingUnit's tile is rewritten.
	 */
	public int dyingTimer;
	/**
	 * While set, the left soft key or special key cancels the current move or target choice in
	 * tick.
	 */
	public boolean moveFinishing;
	public boolean attackInProgress;
	/**
	 * Screen stage: 4 loading screen, 0 blank, 1 battle map, 2 duel view. paint and tick branch on
	 * it first.
	 */
	public byte battlePhaseMode;
	public boolean transitionActive;
	/**
	 * Fade progress from 0. A fade ends after step 16, and tick leaves the battle at step 15 when
	 * needsReload is set.
	 */
	public int transitionStep;
	/**
	 * Stage of the quick exchange: 0 first hit, 1 counter, 2 waiting to finish.
	 */
	public int attackStep;
	public long attackStartTime;
	public boolean blinkOn;
	public long blinkTime;
	/**
	 * Set after cursor moves so tick refreshes hoverUnit or movePath once.
	 */
	public boolean mapDirty;
	public long lastTick;
	public int topUnitsLoaded;
	public boolean battleStarting;
	public boolean waitingForDelay;
	public int endTurnState;
	/**
	 * After loadLevel, one row per castle: column, row, and slot number. Slots index unitAtTile,
	 * unitAttackCounts, unitAttackPower and tileSprites.
	 */
	public byte[][] startPositions;
	public byte[][] castlePositions;
	public boolean canTakeInput;
	/**
	 * Pixel offset of the bottom bar contents. It grows by doubling toward bottomBarHeight during
	 * battleMode 4 and halves back to 0 afterwards.
	 */
	public int selectGauge;
	public boolean selecting;
	public boolean endFadeOn;
	public boolean endFadeDone;
	/**
	 * Units whose tryLevelUp returned true in finishCombat. loadLevel empties it.
	 */
	public Vector deadUnits;
	public int spareCounter;
	public int effectStep;
	public Image[][] attackSprites;
	// 加载进度
	public int progressValue;
	public int maxCameraStep;
	public int minCameraStep;
	public boolean camerasIdle;
	/**
	 * When not 0, drawMap also draws the base tile under highlighted cells and resets the clip
	 * after each marker. beginMove sets it to 12.
	 */
	public int cursorMaxStep;
	/**
	 * Height of the top name panel. It is also the vertical shift of the duel area.
	 */
	public int bottomBarY;
	public int pathWidth;
	public int pathHalf;
	/**
	 * Acting priority per typeId for computer sides. computeUnitOrder lets lower values act first.
	 */
	public static final byte[] unitOrderTable = { 0, 2, 3, 3, 1, 3, 3, 3, 3, 3, 3, 3 };
	/**
	 * AI step in handleIdle: 0 plan the next unit, 2 walking, 3 showing the move, 4 arrived, 5
	 * about to act, 6 and 7 waiting afterwards.
	 */
	public byte aiState;
	/**
	 * Destination cell chosen by selectUnit. The state-3 steps in handleIdle move the unit there.
	 */
	public int cursorTileX;
	public int cursorTileY;
	public int aiSubState;
	public long stateStartTime;
	/**
	 * Per slot: 10 minus attackHeat at the cell a unit picked for that slot. scoreMoveValue
	 * compares it with a move range.
	 */
	public byte[] unitAttackCounts;
	// 计算得分的临时数组
	public int[][] scoreTable;
	/**
	 * Per slot, the threat of units already sent there this turn, added to the slot's penalty.
	 * nextTurn resets it to 0.
	 */
	public int[] unitAttackPower;
	public int maxScore;
	/**
	 * Flood-fill values around the current AI goal, 10 at the goal itself. scoreMoveValue rewards
	 * cells inside it.
	 */
	public byte[][] attackHeat;
	// 城堡总数
	public int castleCount;
	public int targetX;
	public int targetY;
	public int bestOutcomeSlot;
	/**
	 * Capture slot the planned unit is heading for, or -1. The goal terms in scoreMoveValue apply
	 * only when it is set.
	 */
	public int targetSlot;
	public Vector unitOrderList;
	/**
	 * While above 0, tickTurn counts it down and returns without doing anything else.
	 */
	public int aiDelay;
	/**
	 * Closing-sequence step in tickTurn. loadLevel starts it at 100 in gameMode 1.
	 */
	public int aiStep;
	public boolean waitingForAi;
	/**
	 * Tile the view must reach before tickTurn's gameMode 0 branch continues. -1 means none.
	 */
	public int pendingFromX;
	public int pendingFromY;
	public BattleView leftBattleView;
	public BattleView rightBattleView;
	public long transitionStartTime;
	public Vector effects;
	public long shakeLength;
	public long shakeStart;
	public boolean transitionDone;
	public boolean shaking;
	/**
	 * True when the defender could strike back. The right BattleView then plays its part after the
	 * left one.
	 */
	public boolean capturedOnSwap;
	public boolean transitionIn;
	public boolean battleDirty;
	public boolean battleFinished;
	public int bottomY;
	private SpriteFrame gameMenu;
	boolean ignoreKeys;
	/**
	 * Starts at 2 and is raised by startSelecting. Even values show the round banner.
	 */
	int turnCounter;

	/**
	 * Sets the start values that resetBattle repeats, and adds /arrows.png to the inherited
	 * entries list.
	 */
	public BattleScreen() {
		unitCapSide = 0;
		unitCapBlock = 1;
		unitCapHalf = 2;
		idleCounter = 0;
		retreated = false;
		turnNumber = 1;
		turnSide = 0;
		// Question texts for the confirm box, picked by replyIsRetreat: 0 ends the round, 1
		// retreats.
		replyLabels = new String[] { WarMapScreen.messages[WarMapScreen.MSG_CONFIRM_END_TURN], WarMapScreen.messages[WarMapScreen.MSG_CONFIRM_RETREAT] };
		battleStarted = false;
		menuOpen = false;
		menuIndex = 0;
		needsReload = false;
		actionNames = new String[] { "BUY", "OCCUPY", "REPAIR", "ATTACK", "RAISE",
				"MOVE", "END MOVE" };
		actionLabels = new String[] { "购买", "占领", "修复", "攻击", "复活", "移动",
				"结束" };
		replyOptions = new String[] { "回合", "撤军" };
		gameMenu = null;
		ignoreKeys = false;
		turnCounter = 2;
		entries = new Vector();
		entries.addElement("/arrows.png");
		needsReload = false;
		selectionLocked = false;
		cursorHidden = false;
		showCursor = true;
		allUnits = new Vector();
		sideCount = 2;
		castleSideIndex = new byte[5];
		castleTileOwner = new byte[4];
		sideFacing = new byte[4];
		activeSide = 0;
		sideCursor = new byte[4][2];
		sideAi = new byte[4];
		floatingTexts = new Vector();
		pendingEffects = new Vector();
		moveFinishing = false;
		attackInProgress = false;
		transitionActive = false;
		blinkOn = true;
		mapDirty = false;
		battleStarting = false;
		waitingForDelay = false;
		canTakeInput = true;
		tileSprites = new AnimatedSprite[0];
		deadUnits = new Vector(2);
		effectStep = 0;
		focusUnit = null;
		maxCameraStep = 12;
		minCameraStep = 1;
		bottomBarY = 24;
		pathWidth = 8;
		// Half the path bar width, used to centre path bars on a cell.
		pathHalf = pathWidth >> 1;
		aiState = 0;
		waitingForAi = false;
		pendingFromX = -1;
		pendingFromY = -1;
		cursorTileX = 0;
		effects = new Vector();
		shaking = false;
		// Value 4 makes paint show the loading screen until loadUnits switches it to 1.
		battlePhaseMode = 4;
	}

	/**
	 * Repeats the constructor's start values and sets phase 0, so tick() runs startBattle again.
	 * A field added to one of the two lists needs the same value in the other.
	 */
	public void resetBattle() {
		turnNumber = 1;
		turnCounter = 2;
		showBanner = false;
		idleCounter = 0;
		turnSide = 0;
		retreated = false;
		battleOver = false;
		nextPhase = -1;
		phase = 0;
		progressValue = 0;
		needsReload = false;
		battleStarted = false;
		selectionLocked = false;
		cursorHidden = false;
		showCursor = true;
		allUnits = new Vector();
		sideCount = 2;
		castleSideIndex = new byte[5];
		castleTileOwner = new byte[4];
		sideFacing = new byte[4];
		activeSide = 0;
		sideCursor = new byte[4][2];
		sideAi = new byte[4];
		floatingTexts = new Vector();
		pendingEffects = new Vector();
		moveFinishing = false;
		attackInProgress = false;
		transitionActive = false;
		blinkOn = true;
		mapDirty = false;
		battleStarting = false;
		waitingForDelay = false;
		canTakeInput = true;
		tileSprites = new AnimatedSprite[0];
		deadUnits = new Vector(2);
		effectStep = 0;
		focusUnit = null;
		maxCameraStep = 12;
		minCameraStep = 1;
		bottomBarY = 24;
		pathWidth = 8;
		pathHalf = pathWidth >> 1;
		aiState = 0;
		waitingForAi = false;
		pendingFromX = -1;
		pendingFromY = -1;
		cursorTileX = 0;
		effects = new Vector();
		shaking = false;
		battlePhaseMode = 4;
		reportProgress(5);
		System.out.println("#######################battle");
	}

	/**
	 * Runs once per tick from tick(), before the battleMode handling. It sets battleResult and
	 * drives the closing steps through aiStep.
	 */
	public final void tickTurn() {
		// aiDelay 3 returns on two ticks (2, then 1) and goes on with the checks on the third.
		if (aiDelay > 0 && --aiDelay > 0) {
			return;
		}
		if (turnNumber > 30) {
			battleResult = 1;
		}

		// 双方是否还有存活部队
		boolean[] bool = new boolean[2];
		// Dead units (hp 0) and those in actionState 3 do not count. The loop stops once both
		// players 0 and 1 have a living unit.
		for (int i = 0; i < allUnits.size(); i++) {
			Unit unit = (Unit) allUnits.elementAt(i);
			if (unit.hp != 0 && unit.actionState != 3) {
				bool[unit.playerId] = true;
			}
			if (bool[0] && bool[1]) {
				break;
			}
		}
		if (!bool[0]) {
			battleResult = 1;
		}
		// Checked after side 0, so if neither side has living units the result ends as 0.
		if (!bool[1]) {
			battleResult = 0;
		}

		// Only i 0 acts. If side 0 has no leader, or its leader has actionState 3, the result is 1
		// and battleOver is set at once.
		for (int i = 0; i < 2; i++) {
			if (i == 0 && (sideUnits[i] == null || sideUnits[i].actionState == 3)) {
				battleResult = 1;
				battleOver = true;
			}
		}

		// battleStarted serves here as the "result decided" flag that the gameMode 1 steps below
		// wait for.
		if (battleResult != -1) {
			battleStarted = true;
		}

		// Only the first call with aiStep 0 starts the closing fade (battleMode 8). Later calls
		// return at once.
		if (waitingForAi) {
			if (aiStep == 0) {
				transitionActive = true;
				transitionStep = 0;
				battleMode = 8;
				aiStep = 1;
			}
			return;
		}

		// aiStep 100 idles for one tick, 101 waits for a result, and 102 starts the fade and moves
		// to 103, where nothing more happens.
		if (gameMode == 1) {
			if (aiStep == 100) {
				aiStep++;
				return;
			}
			if (aiStep == 101) {
				byte direction = -1;
				for (int i = 0; i < sideCount; i++) {
					if (sideUnits[i] != null && sideUnits[i].actionState != 3
							|| countCastleCells(i) != 0) {
						if (direction != -1 && direction != sideFacing[i]) {
							break;
						}
						direction = sideFacing[i];
					}
				}
				// Once a result exists, input and the cursor stop. needsReload makes tick leave
				// the battle when the fade reaches step 15.
				if (battleStarted) {
					canTakeInput = false;
					showCursor = false;
					needsReload = true;
					aiStep++;
					return;
				}
				return;
			}
			if (aiStep == 102) {
				transitionActive = true;
				transitionStep = 0;
				battleMode = 8;
				aiStep++;
			}
			return;
		}
		System.out.println("s_fish_3");
		if (battlePhaseMode == 1 && gameMode == 0 && aiStep != -1) {
			System.out.println("s_fish_4");
			// Holds this branch until the view has scrolled onto the pending tile, then clears it.
			if (pendingFromX != -1) {
				if (!isAtTile(pendingFromX, pendingFromY)) {
					return;
				}
				pendingFromX = -1;
				pendingFromY = -1;
			}
			System.out.println("s_fish_5");
			if (battleMode != 8) {
				boolean flag = true;
				for (int i = 0; i < sideUnitCount[0]; i++) {
					if (sideUnitsPerSide[0][i].actionState != 3) {
						flag = false;
						break;
					}
				}
				if (flag && countCastleCells(0) == 0) {
					return;
				}
				return;
			}
			return;
		}
	}

	/**
	 * Result 0 marks the winner. A loser record that is not a special hero becomes a prisoner in
	 * these cases: always, when side 1 loses with pickedLeader -1; when it has 0 troops and (200 - the
	 * higher of heroStats 0 and 1) / 2 beats randomBelow(100); or, unless a retreat ended the battle, when
	 * 100 minus that stat beats the roll. A stat of 80 gives 60 and 20. Prisoners get 0 troops and
	 * move to the winner's captives; the rest stay.
	 */
	public void resolveCapturedArmies() {
		// Index 0 and 1 of battles are the two armies fighting, in the same order used for sides 0
		// and 1 everywhere in this class.
		UnitState side0 = getSide(WarMapScreen.battles, (byte) 0);
		UnitState side1 = getSide(WarMapScreen.battles, (byte) 1);

		side0.result = battleResult;
		// side1.result is written only when side 0 wins. Otherwise it keeps its earlier value.
		if (battleResult == 0) {
			side1.result = 1;
		}

		UnitState winArmy;
		UnitState loseArmy;
		if (side0.result == 0) {
			winArmy = side0;
			loseArmy = side1;
		} else {
			winArmy = side1;
			loseArmy = side0;
		}

		Vector loseArmys = new Vector();
		for (int i = 0; i < loseArmy.heroes.size(); i++) {
			// Each record is a byte array: index 0 is the hero id used for heroStats, index 1 the
			// troop count.
			byte[] duiyuan = (byte[]) loseArmy.heroes.elementAt(i);
			if (WarMapScreen.isLeader(duiyuan[0]) || loseArmy.result == 0) {
				loseArmys.addElement(loseArmy.heroes.elementAt(i));
			} else {
				if (loseArmy.pickedLeader == -1 && loseArmy == side1) {
					duiyuan[1] = 0;
					System.out.println("全部变俘虏了  ");
					winArmy.captives.addElement(duiyuan);
				} else if (duiyuan[1] == 0
						&& (200 - Math.max(WarMapScreen.heroStats[duiyuan[0]][1],
								WarMapScreen.heroStats[duiyuan[0]][0]))
								/ 2 > GameCanvas.randomBelow(100)) {
					System.out.println("0兵的 俘虏判断");
					duiyuan[1] = 0;
					winArmy.captives.addElement(duiyuan);
				} else if (!retreated
						&& 100 - Math.max(WarMapScreen.heroStats[duiyuan[0]][1],
								WarMapScreen.heroStats[duiyuan[0]][0]) > GameCanvas.randomBelow(100)) {
					System.out.println("有兵的 俘虏判断");
					duiyuan[1] = 0;
					winArmy.captives.addElement(duiyuan);
				} else {
					loseArmys.addElement(duiyuan);
				}
			}
		}
		// The loser keeps only the records that were not captured; the captured ones are now in
		// winArmy.captives.
		loseArmy.heroes = loseArmys;
		System.out.println("loseArmy :  " + loseArmy.heroes.size());
		System.out.println("winArmy :  " + winArmy.captives.size());
	}

	/**
	 * Called once per frame. Most branches return early, so the unit walk, camera and effect
	 * updates at the end run only in the plain map flow. A `break` in the gauge step also skips
	 * them for that tick.
	 */
	public void tick() {
		if (paused)
			return;
		try {
			switch (phase) {
			case 0:
				try {
					startBattle();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Phase advances and drawing starts even when startBattle threw.
				phase++;
				nextPhase = 0;
				return;
			case 1: {
				// Leaves the battle when the closing fade hits step 15. Prisoners are settled, the
				// map screen becomes current, and large arrays and sprites are released.
				if (needsReload && transitionStep == 15) {
					resolveCapturedArmies();
					transitionStep = 0;
					needsReload = false;
					GameCanvas.instance.mapScreen.gateImage = GameCanvas.loadImage("map");
					GameCanvas.instance.currentScreen = GameCanvas.instance.mapScreen;
					tileMap = null;
					moveMap = null;
					attackHeat = null;
					actionTargets = null;
					selectedUnit = null;
					sideUnits = null;
					sideUnitsPerSide = null;
					enemyCandidates = null;
					unitAtTile = null;
					unitSprite = null;
					cursorSprite = null;
					sparkEffectSprite = null;
					redSparkSprite = null;
					allUnits = null;
					smokeSparkSprite = null;
					return;
				}
				// A key seen on two ticks in a row becomes -99. Held cursor movement is read
				// separately through isKeyHeld.
				if (lastKeyCode == keyCode)
					keyCode = -99;
				else
					lastKeyCode = keyCode;

				// 回合/撤军确认框
				if (replyMenuOpen) {
					// Fire or the right soft key confirms, and the left soft or special key closes
					// the box without acting.
					if (keyCode == GameCanvas.KEY_FIRE || keyCode == GameCanvas.KEY_RIGHT_SOFT) {
						if (replyIsRetreat) {
							battleStarted = true;
							battleResult = 1;
							retreated = true;
							// A retreat gives result 1. When side 0's controller, its sideAi, is 0, the
							// result becomes 0 instead. Setting retreated turns off the
							// second prisoner roll in resolveCapturedArmies.
							if (((UnitState) WarMapScreen.battles.firstElement()).controller == 0) {
								battleResult = 0;
							}
							replyMenuOpen = false;
						} else {
							// Ending the round raises turnNumber and starts the turn gauge, which
							// calls nextTurn once it fills.
							turnNumber++;
							startSelecting();
							replyMenuOpen = false;
						}
					} else if (keyCode == GameCanvas.KEY_LEFT_SOFT || keyCode == GameCanvas.KEY_SPECIAL) {
						replyMenuOpen = false;
					}
					return;
				}
				if (menuOpen) {
					// Items are drawn leftward from the right edge with index 0 rightmost, so
					// KEY_RIGHT lowers the index. Both directions wrap.
					if (keyCode == GameCanvas.KEY_RIGHT) {
						System.out.println("left");
						menuIndex--;
						if (menuIndex < 0) {
							menuIndex = (byte) (menuItems.length - 1);
						}
					} else if (keyCode == GameCanvas.KEY_LEFT) {
						System.out.println("right");
						menuIndex++;
						if (menuIndex >= menuItems.length) {
							menuIndex = 0;
						}
					} else if (keyCode == GameCanvas.KEY_FIRE || keyCode == GameCanvas.KEY_RIGHT_SOFT) {
						onMenuAction(menuItems[menuIndex]);
						menuIndex = 0;
						menuOpen = false;
					} else if (keyCode == GameCanvas.KEY_LEFT_SOFT || keyCode == GameCanvas.KEY_SPECIAL) {
						if (battleMode == 5) {
							// 取消菜单时退回移动前的位置
							selectedUnit.setTilePosition(moveStartX, moveStartY);
							selectedUnit.markReachable(moveMap);
							beginMove(selectedUnit);
							mapDirty = true;
						}
						menuOpen = false;
					}
					return;
				}

				// nowTime grows a fixed 50 ms per tick, so timers count ticks: 300 ms is 6 ticks
				// and 3000 ms is 60.
				nowTime += 50L;
				// In the duel view, updateBattleAnim takes over the whole tick.
				if (battlePhaseMode == 2) {
					updateBattleAnim();
					return;
				}

				tickTurn();

				// Each start row on a non-zero tile index whose smoke is idle restarts it when
				// random.nextInt() % 8 is 0, about once in eight ticks.
				if (battleMode == 0) {
					for (int i = 0; i < tileSprites.length; i++) {
						int j = tileIndex(startPositions[i][0], startPositions[i][1]);
						if (tileSprites[i] != null && j != -1 && j != 0
								&& !tileSprites[i].alive
								&& GameCanvas.random.nextInt() % 8 == 0) {
							tileSprites[i].alive = true;
							tileSprites[i].setFrame(0);
							tileSprites[i].lifetime = 1;
							tileSprites[i].setPosition(
									(startPositions[i][0] + 1) * 24 - smokeSparkSprite.anchorX,
									startPositions[i][1] * 24 - 2);
							pendingEffects.addElement(tileSprites[i]);
						}
					}
				}
				// blinkOn flips every 6 ticks.
				if (nowTime - blinkTime >= 300L) {
					blinkOn = !blinkOn;
					blinkTime = nowTime;
				}

				// While a fade runs only its step advances. Past 16, an end fade records the time
				// for the GAME OVER wait, and any other fade opens the duel for the stored pair.
				if (transitionActive) {
					transitionStep++;
					if (transitionStep > 16) {
						if (battleMode == 8) {
							if (gameMode == 0) {
								endFadeDone = true;
							}
							endTurnState = 0;
							phaseStartTime = nowTime;
						} else {
							startBattleSequence(attackerUnit, defenderUnit);
							moveTargetUnit = null;
							resetSelection();
						}
						transitionActive = false;
					}
					return;
				}

				// The cursor sprite slides 8 px per tick toward its cell, so one cell takes 3
				// ticks. New moves wait until it rests on a multiple of 24.
				int j1 = cursorCol * 24;
				int k1 = cursorRow * 24;
				int i2 = cursorSprite.posX;
				int j2 = cursorSprite.posY;
				if (j1 > i2) {
					i2 += 8;
				} else if (j1 < i2) {
					i2 -= 8;
				}

				if (k1 > j2) {
					j2 += 8;
				} else if (k1 < j2) {
					j2 -= 8;
				}

				cursorSprite.setPosition(i2, j2);
				// Outside selection the gauge halves each tick: 32, 16, 8, 4, 2, then 0. In
				// battleMode 4 it goes 1, 2, 4, 8, 16, 32, then nextTurn runs, and on the next
				// tick the new side's units heal.
				if (!selecting && selectGauge > 0) {
					if (selectGauge < 2) {
						selectGauge = 0;
					} else {
						selectGauge /= 2;
					}
				} else if (battleMode == 4) {
					if (gaugeStep == 0) {
						if (selectGauge >= bottomBarHeight) {
							gaugeStep = 1;
							nextTurn();
							break;
						}
						if (selectGauge == 0) {
							selecting = true;
							selectGauge = 1;
						} else {
							selectGauge *= 2;
						}
					} else {
						// 己方城堡与村庄上的部队回复
						for (int i = allUnits.size() - 1; i >= 0; i--) {
							Unit unit = (Unit) allUnits.elementAt(i);
							if (unit.actionState != 3
									&& activeSide == unit.playerId
									&& (terrainAt(unit.tileX, unit.tileY) == 7 || belongsToSide(
											unit.tileX, unit.tileY, sideFacing[unit.playerId]))
									&& unit.hp < 100) {
								// Healing is at most 20 and never passes 100: a unit at 90 gains
								// 10, one at 50 gains 20. It applies on terrain 7 or on a castle
								// held by the unit's team.
								int j = 100 - unit.hp;
								if (j > 20) {
									j = 20;
								}
								unit.hp += j;
								AnimatedSprite healText = AnimatedSprite.createText("+" + j, 0, -4, (byte) 1);
								healText.setPosition(unit.posX + unit.anchorX / 2, unit.posY + unit.anchorY);
								floatingTexts.addElement(healText);
							}
						}
						gaugeStep = 0;
						selecting = false;
						battleMode = 0;
					}
				} else if (battleMode == 1) {
					// battleMode 1, set by a capture, lasts one tick before idle.
					battleMode = 0;
				} else if (battleMode == 8) {
					// After the end fade, waits 3 s (60 ticks) unless gameMode is 1 or touch input
					// is on. It then gives the map the full screen height and sets endTurnState to
					// 1.
					if (!transitionActive
							&& endTurnState == 0
							&& (gameMode == 1
									|| nowTime - phaseStartTime >= 3000L || ScreenBase.gameUtil.isTouchEnabled())) {
						viewHeight = ScreenBase.screenHeight;
						halfScreenHeight = ScreenBase.halfHeight;
						endTurnState = 1;
						endFadeDone = false;
					}
				} else if (battleMode == 6) {
					// The quick exchange: the first hit, then 800 ms (16 ticks) later a counter if
					// the defender can reach the attacker, then 800 ms more before finishCombat.
					// With no counter, finishCombat runs at the first wait.
					if (attackStep == 0) {
						int damage = attackerUnit.attackUnit(defenderUnit);
						defenderUnit.startBlink(400);
						spawnEffect(redSparkSprite, defenderUnit.posX, defenderUnit.posY, 0, 0, 2, 50);
						AnimatedSprite damageText = AnimatedSprite.createText("-" + damage, 0, -4, (byte) 1);
						int textX = defenderUnit.posX + defenderUnit.anchorX / 2;
						// Keeps the damage number inside the map. With mapPixelWidth 480 and a
						// text 40 wide, a centre of 470 becomes 460.
						if (textX + damageText.anchorX / 2 > mapPixelWidth) {
							textX = mapPixelWidth - damageText.anchorX / 2;
						} else if (textX - damageText.anchorX / 2 < 0) {
							textX = damageText.anchorX / 2;
						}
						damageText.setPosition(textX, defenderUnit.posY + defenderUnit.anchorY);
						floatingTexts.addElement(damageText);
						attackStartTime = nowTime;
						attackStep++;
					} else if (attackStep == 1) {
						if (nowTime - attackStartTime >= 800L) {
							centerCursorOn(attackerUnit.tileX, attackerUnit.tileY);
							if (defenderUnit.canAttackAt(attackerUnit, attackerUnit.tileX, attackerUnit.tileY)) {
								int damage = defenderUnit.attackUnit(attackerUnit);
								attackerUnit.startBlink(400);
								spawnEffect(redSparkSprite, attackerUnit.posX, attackerUnit.posY, 0, 0, 2, 50);
								AnimatedSprite damageText = AnimatedSprite.createText("-" + damage, 0, -4, (byte) 1);
								int textX = attackerUnit.posX + attackerUnit.anchorX / 2;
								if (textX + damageText.anchorX / 2 > mapPixelWidth) {
									textX = mapPixelWidth - damageText.anchorX / 2;
								} else if (textX - damageText.anchorX / 2 < 0) {
									textX = damageText.anchorX / 2;
								}
								damageText.setPosition(textX, attackerUnit.posY + attackerUnit.anchorY);
								floatingTexts.addElement(damageText);
								attackStartTime = nowTime;
								attackStep++;
							} else {
								finishCombat();
							}
						}
					} else if (nowTime - attackStartTime >= 800L) {
						finishCombat();
					}
				} else if (effectTarget != null) {
					// Step 0 waits for the camera to stop. Step 1 drops a spark from the top of
					// the view with a smoke trail until it reaches the target, then deals 25 plus
					// randomBelow(25), capped at the target's hp. After 18 more ticks, a target
					// left at 0 hp becomes killedUnit.
					if (effectStep == 0) {
						if (camerasIdle) {
							flyingEffect = spawnEffect(sparkEffectSprite, effectTarget.posX, -viewY, 0, 12, -1, 0);
							effectStep = 1;
						}
					} else if (effectStep == 1) {
						for (int i = 0; i < 3; i++) {
							spawnEffect(smokeSparkSprite, flyingEffect.posX
									+ GameCanvas.randomBelow(flyingEffect.anchorX - smokeSparkSprite.anchorX),
									flyingEffect.posY, 0, GameCanvas.randomRange(-3, 0), 1,
									50 * GameCanvas.randomBelow(4));
						}

						if (flyingEffect.posY >= effectTarget.posY) {
							flyingEffect.alive = false;
							startShake(500);
							int damage = 25 + GameCanvas.randomBelow(25);
							if (damage > effectTarget.hp) {
								damage = effectTarget.hp;
							}
							effectTarget.hp -= damage;
							AnimatedSprite damageText = AnimatedSprite.createText("-" + damage, 0, -4, (byte) 1);
							damageText.setPosition(effectTarget.posX + effectTarget.anchorX / 2,
									effectTarget.posY + effectTarget.anchorY);
							floatingTexts.addElement(damageText);
							spawnHitEffects(effectTarget);
							effectStep = 2;
						}
					} else if (++effectStep >= 20) {
						if (effectTarget.hp <= 0) {
							killedUnit = effectTarget;
							spawnEffect(sparkEffectSprite, killedUnit.posX, killedUnit.posY, 0, 0, 1, 50);
							lastDamageTime = nowTime;
						}
						effectTarget = null;
					}
				} else if (dyingUnit != null) {
					// When the countdown ends, setTile writes code 27 for the cell.
					if (--dyingTimer <= 0) {
						spawnHitEffects(dyingUnit);
						setTile((byte) 27, dyingUnit.tileX, dyingUnit.tileY);
						dyingUnit = null;
					}
				} else if (killedUnit != null) {
					try {
						// Waits 300 ms after the last hit so the hit effects can play. Then the
						// unit is marked dead (actionState 3) and removed.
						if (nowTime - lastDamageTime >= 300L) {
							spawnEffect(smokeSprite, killedUnit.posX, killedUnit.posY, 0, -3, 1, 100);
							killedUnit.actionState = 3;
							killedUnit.extraFlag = 3;
							killedUnit.remove();
							killedUnit = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (!waitingForAi) {
					// Waits until the walking unit stops (actionState no longer 1) and the camera
					// is still, then opens the menu or the AI's next step.
					if (battleMode == 9) {
						if (selectedUnit.actionState != 1 && camerasIdle) {
							onUnitSelected(selectedUnit);
						}
					} else if (sideAi[activeSide] == 0) {
						if (keyCode == GameCanvas.KEY_LEFT_SOFT || keyCode == GameCanvas.KEY_SPECIAL) {
							System.out.println("zanting2222222222222");
						}
						handleIdle();
					} else if (canAct()) {
						// Outside target choice the arrows move the cursor. In target choice,
						// battleMode 3 and 2, they cycle through actionTargets instead.
						if ((battleMode != 3) && (battleMode != 2)) {
							// A move needs 150 ms (3 ticks) since the last one and the sprite
							// resting on a cell. Horizontal and vertical keys are checked
							// separately, so a diagonal input moves both axes.
							if (nowTime - lastMoveTime >= 150L
									&& cursorSprite.posX % 24 == 0
									&& cursorSprite.posY % 24 == 0) {
								if (keyCode == GameCanvas.KEY_LEFT || ScreenBase.gameUtil.isKeyHeld(GameCanvas.KEY_LEFT)) {
									if (cursorCol > 0) {
										cursorCol--;
									}
									mapDirty = true;
									lastMoveTime = nowTime;
								} else if (keyCode == GameCanvas.KEY_RIGHT || ScreenBase.gameUtil.isKeyHeld(GameCanvas.KEY_RIGHT)) {
									if (cursorCol < mapCols - 1) {
										cursorCol++;
									}
									mapDirty = true;
									lastMoveTime = nowTime;
								}

								if (keyCode == GameCanvas.KEY_UP || ScreenBase.gameUtil.isKeyHeld(GameCanvas.KEY_UP)) {
									if (cursorRow > 0) {
										cursorRow--;
									}
									mapDirty = true;
									lastMoveTime = nowTime;
								} else if (keyCode == GameCanvas.KEY_DOWN || ScreenBase.gameUtil.isKeyHeld(GameCanvas.KEY_DOWN)) {
									if (cursorRow < mapRows - 1) {
										cursorRow++;
									}
									mapDirty = true;
									lastMoveTime = nowTime;
								}

								// In battleMode 7 the path is rebuilt only when the new cell is
								// reachable, so it keeps its last shape elsewhere. In other modes
								// hoverUnit follows the cursor.
								if (mapDirty) {
									if (battleMode == 7) {
										if (moveMap[cursorCol][cursorRow] > 0) {
											movePath = selectedUnit.buildPath(selectedUnit.tileX,
													selectedUnit.tileY, cursorCol, cursorRow);
										}
									} else {
										hoverUnit = findUnit(cursorCol, cursorRow, (byte) 0, (byte) -1);
									}
								}

								mapDirty = false;
							}
							if (battleMode == 7) {
								// A destination must be reachable and either empty or holding the
								// selected unit. keyCode is cleared either way so the press
								// reaches nothing else.
								if ((keyCode == GameCanvas.KEY_FIRE || keyCode == GameCanvas.KEY_RIGHT_SOFT) && selectedUnit != null) {
									Unit unit = findUnit(cursorCol, cursorRow, (byte) 0, (byte) -1);
									if (moveMap[cursorCol][cursorRow] > 0
											&& (unit == null || unit == selectedUnit)) {
										moveStartX = selectedUnit.tileX;
										moveStartY = selectedUnit.tileY;
										selectedUnit.moveTo(cursorCol, cursorRow, true);
										focusUnit = selectedUnit;
										showCursor = false;
										selectionLocked = false;
										movePath = null;
										moveFinishing = false;
										attackInProgress = false;
										// battleMode 9 waits for the walk to end, then
										// onUnitSelected opens the post-move menu.
										battleMode = 9;
									}
									keyCode = -99;
								}
							} else if (battleMode == 0) {
								// Fire in idle mode checks in order: a ready unit of the active
								// side, the side's own castle, or else the round/retreat menu. A
								// castle gets a menu holding only BUY, which setMenu does not
								// open.
								if (keyCode == GameCanvas.KEY_FIRE || keyCode == GameCanvas.KEY_RIGHT_SOFT) {
									selectedUnit = findUnit(cursorCol, cursorRow, (byte) 0, (byte) -1);
									if (selectedUnit != null
											&& selectedUnit.actionState == 0
											&& selectedUnit.playerId == activeSide) {
										byte[] menu1 = buildMenu(selectedUnit, (byte) 1);
										// MOVE is always present in this first menu, so more than
										// one entry means OCCUPY or ATTACK is also possible.
										// Otherwise the unit goes straight to choosing a
										// destination.
										if (menu1.length > 1) {
											setMenu(menu1, selectedUnit);
										} else {
											waitingForDelay = false;
											beginMove(selectedUnit);
										}
									} else if (terrainAt(cursorCol, cursorRow) == 9
											&& isCastleOf(cursorCol, cursorRow, activeSide)) {
										setMenu(new byte[] { 0 }, null);
									} else {
										menuItems = null;
										menuLabels = null;
										menuItems = replyOptions;
										menuLabels = replyOptions;
										menuOpen = true;
										selectedUnit = null;
									}
								} else if (keyCode == GameCanvas.KEY_LEFT_SOFT || keyCode == GameCanvas.KEY_SPECIAL) {
									System.out.println("zantingzating   ....");
								}
							}
						} else {
							// Both horizontal keys step back and both vertical keys step forward
							// through the targets, wrapping. The cursor then snaps onto the chosen
							// target.
							if (keyCode == GameCanvas.KEY_RIGHT || keyCode == GameCanvas.KEY_LEFT) {
								actionIndex--;
								if (actionIndex < 0) {
									actionIndex = actionTargets.length - 1;
								}
								keyCode = -99;
								mapDirty = true;
							} else if (keyCode == GameCanvas.KEY_DOWN || keyCode == GameCanvas.KEY_UP) {
								actionIndex++;
								if (actionIndex >= actionTargets.length) {
									actionIndex = 0;
								}
								keyCode = -99;
								mapDirty = true;
							}
							centerCursorOn(actionTargets[actionIndex].tileX,
									actionTargets[actionIndex].tileY);
							if (mapDirty) {
								hoverUnit = findUnit(cursorCol, cursorRow, (byte) 0, (byte) -1);
							}

							if (keyCode == GameCanvas.KEY_FIRE || keyCode == GameCanvas.KEY_RIGHT_SOFT) {
								if (battleMode == 3) {
									beginAttack(selectedUnit, actionTargets[actionIndex]);
								} else if (battleMode == 2) {
									// The ability-32 action spends the unit's turn at once and
									// returns to idle.
									spawnSparks(actionTargets[actionIndex], activeSide);
									selectedUnit.finishTurn();
									battleMode = 0;
								}
								selectionLocked = false;
								cursorHidden = false;
								moveFinishing = false;
								attackInProgress = false;
							}

							mapDirty = false;
						}
					}
				}

				// Every unit advances its walk each tick in this flow, whatever the mode.
				int unitCount = allUnits.size();
				for (int i = 0; i < unitCount; i++) {
					((Unit) allUnits.elementAt(i)).updateMovement();
				}

				if (nowTime - lastTick >= 300L) {
					lastTick = nowTime;
				}

				followCursor();

				// 取消移动或攻击选择
				if (moveFinishing && (keyCode == GameCanvas.KEY_LEFT_SOFT || keyCode == GameCanvas.KEY_SPECIAL)) {
					// Cancelling a destination clears the range and drops the selection.
					// Cancelling a target choice restores savedBattleMode and reopens the menu.
					if (battleMode == 7) {
						battleMode = 0;
						fillMap(moveMap, 0);
						movePath = null;
						cursorSprite.initSequence((byte) 0);
						centerCursorOn(selectedUnit.tileX, selectedUnit.tileY);
						selectedUnit = null;
					} else if (battleMode == 3 || battleMode == 2) {
						battleMode = savedBattleMode;
						fillMap(moveMap, 0);
						cursorSprite.initSequence((byte) 0);
						centerCursorOn(selectedUnit.tileX, selectedUnit.tileY);
						menuOpen = true;
					}
					selectionLocked = false;
					cursorHidden = false;
					moveFinishing = false;
					attackInProgress = false;
				}
				// Walks backwards so removing a finished sprite does not skip the next one.
				for (int i = floatingTexts.size() - 1; i >= 0; i--) {
					AnimatedSprite text = (AnimatedSprite) floatingTexts.elementAt(i);
					text.update();
					if (!text.alive) {
						floatingTexts.removeElement(text);
					}
				}

				// Effects spawned this tick join floatingTexts only now, so they are first updated
				// on the next tick.
				int pendingCount = pendingEffects.size();
				for (int i = 0; i < pendingCount; i++) {
					floatingTexts.addElement(pendingEffects.elementAt(i));
				}

				pendingEffects.removeAllElements();
				return;
			}
			default:
				return;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("############");
		}
	}

	/**
	 * Sets gameMode 1, then loads unit art before the map, because loadLevel uses tileVariants and
	 * sprites that loadUnits prepares. battleStarting keeps renderFrame from drawing meanwhile.
	 */
	public void startBattle() {
		turnTimeLimit = 1000;
		turnTimeStep = 100;
		gameMode = 1;
		battleStarting = true;
		ScreenBase.gameUtil.checkExit();
		tileVariants = new byte[2][3];
		loadUnits();
		loadLevel(1);
		battleStarting = false;
		battleMode = 0;
		System.out.println("finsh");
	}

	/**
	 * Must run before drawing: it supplies the shared canvas, the graphics that paint draws into,
	 * and the game menu sprite.
	 */
	public void loadData(GameCanvas gameUtil) {
		ScreenBase.gameUtil = gameUtil;
		canvasGraphics = ScreenBase.gameUtil.graphics;
		gameMenu = ScreenBase.gameUtil.nextSprite();
	}

	@Override
	public void update() {
		if (ScreenBase.gameUtil != null)
			ScreenBase.gameUtil.resetSprites();
	}

	public void onTick2(int ticks) {
	}

	/**
	 * Keys are kept only while phase is 1. They are cut to a byte for tick to read.
	 */
	@Override
	public void keyPressed(int keyCode) {
		switch (phase) {
		case 1:
			ignoreKeys = true;
			BattleScreen.keyCode = (byte) keyCode;
			break;
		default:
			break;
		}
	}

	@Override
	public void keyReleased(int keyState) {
		// Any release clears the stored key, whichever key it was.
		keyCode = -99;
	}

	@Override
	public void paint(Graphics g) {
		// Draws through canvasGraphics set in loadData. The battle frame comes first, once
		// nextPhase is 0; the question box, loading screen and command menu are drawn over it.
		switch (nextPhase) {
		case 0:
			renderFrame(canvasGraphics);
			break;
		default:
			break;
		}
		if (replyMenuOpen) {
			WarMapScreen.drawBox(canvasGraphics, 0, ScreenBase.screenHeight / 3 - 5,
					ScreenBase.screenWidth, ScreenBase.rowHeight + 8, false);
			WarMapScreen.drawBox(canvasGraphics, 0, ScreenBase.screenHeight - bottomBarHeight
					- (GameMenuPage.fontHeight + 4), (GameMenuPage.cjkCharWidth + 4) * 2,
					GameMenuPage.fontHeight + 4, false);
			WarMapScreen.drawBox(canvasGraphics, ScreenBase.screenWidth - (GameMenuPage.cjkCharWidth + 4) * 2,
					ScreenBase.screenHeight - bottomBarHeight - (GameMenuPage.fontHeight + 4),
					(GameMenuPage.cjkCharWidth + 4) * 2, GameMenuPage.fontHeight + 4, false);
			canvasGraphics.setColor(0xffffff);
			// The question is centred by counting characters times cjkCharWidth. confirmButtons[1]
			// is drawn at the left and [0] at the right, next to the matching soft keys.
			canvasGraphics.drawString(replyLabels[replyIsRetreat ? 1 : 0],
					(ScreenBase.screenWidth - replyLabels[replyIsRetreat ? 1 : 0].length()
							* GameMenuPage.cjkCharWidth) / 2, ScreenBase.screenHeight / 3, 0);
			canvasGraphics.drawString(WarMapScreen.confirmButtons[1], 4,
					ScreenBase.screenHeight - bottomBarHeight - GameMenuPage.fontHeight - 2, 0);
			canvasGraphics.drawString(WarMapScreen.confirmButtons[0],
					ScreenBase.screenWidth - (GameMenuPage.cjkCharWidth + 4) * 2 + 4,
					ScreenBase.screenHeight - bottomBarHeight - GameMenuPage.fontHeight - 2, 0);
		}
		// "载入中"
		if (battlePhaseMode == 4) {
			canvasGraphics.fillRect(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
			GameMenuPage.drawFramedBox(canvasGraphics, 0, 0, ScreenBase.screenWidth,
					ScreenBase.screenHeight, (byte) 2, (byte) 2);
			canvasGraphics.setFont(GameMenuPage.smallFont);
			canvasGraphics.setColor(0xffffff);

			canvasGraphics.drawString("载入中", ScreenBase.screenWidth / 2,
					ScreenBase.screenHeight / 2 - 1, Graphics.HCENTER | Graphics.BOTTOM);

			// Bar height is a 1/18 of the screen, at least 12. The fill is progressValue percent
			// of the width minus 6, so 50 on a 240 px screen gives 117 px.
			int l1 = ScreenBase.screenHeight / 18;
			if (l1 < 12)
				l1 = 12;
			int j2 = ScreenBase.screenHeight / 2 + 1;
			canvasGraphics.setColor(0x996633);
			GameMenuPage.fillRoundedRect(canvasGraphics, 1, j2, ScreenBase.screenWidth - 2, l1);

			canvasGraphics.setColor(0xffcc99);
			System.out.println("m_i_BarLength" + progressValue);
			GameMenuPage.fillRoundedRect(canvasGraphics, 2, j2 + 2,
					progressValue * (ScreenBase.screenWidth - 6) / 100, l1 - 4);
			return;
		}
		if (menuOpen) {
			canvasGraphics.setFont(GameMenuPage.smallFont);
			if (menuItems != null) {
				// The strip is right-aligned, with each item two CJK characters wide plus padding.
				// The selected item gets its own box.
				WarMapScreen.drawBox(canvasGraphics,
						GameCanvas.screenWidth - menuItems.length * (GameMenuPage.cjkCharWidth + 4) * 2,
						ScreenBase.screenHeight - bottomBarHeight - (GameMenuPage.fontHeight + 4),
						menuItems.length * (GameMenuPage.cjkCharWidth + 4) * 2,
						GameMenuPage.fontHeight + 4, true);
				for (int i = 0; i < menuItems.length; i++) {
					if (menuIndex == i) {
						WarMapScreen.drawBox(canvasGraphics,
								ScreenBase.screenWidth - (i + 1) * (GameMenuPage.cjkCharWidth + 4) * 2,
								ScreenBase.screenHeight - bottomBarHeight - (GameMenuPage.fontHeight + 4),
								(GameMenuPage.cjkCharWidth + 4) * 2,
								GameMenuPage.fontHeight + 4, false);
					}
					canvasGraphics.setColor(0xffffff);
					canvasGraphics.drawString(menuLabels[i],
							ScreenBase.screenWidth - (i + 1) * (GameMenuPage.cjkCharWidth + 4) * 2 + 4,
							ScreenBase.screenHeight - bottomBarHeight - GameMenuPage.fontHeight - 2, 0);
				}
				return;
			}
		}
	}

	// 地形类型
	public final byte terrainAt(int i, int j) {
		// A missing map or a cell outside it gives terrain 0 through the catch.
		try {
			return tileProps[tileMap[i][j]];
		} catch (Exception ex) {
			System.out.println("posx" + i + "  " + j);
			return 0;
		}
	}

	// mode 0: 存活单位, 1: 尸体, 3: 任意位置上指定阵营的待命单位
	public final Unit findUnit(int posx, int posy, byte mode, byte side) {
		int size = allUnits.size();
		for (int i = 0; i < size; i++) {
			Unit unit;
			int tilex, tiley;
			// A walking unit (actionState 1) counts at its destination, so its end cell is already
			// taken. With mode 3 the position is ignored and the first ready unit of side is
			// returned.
			if ((unit = (Unit) allUnits.elementAt(i)).actionState == 1) {
				tilex = unit.targetX;
				tiley = unit.targetY;
			} else {
				tilex = unit.tileX;
				tiley = unit.tileY;
			}
			if (posx == tilex && posy == tiley || mode == 3) {
				if (mode == 0) {
					if (unit.actionState != 3) {
						return unit;
					}
				} else {
					if (mode == 1 && unit.actionState == 3) {
						return unit;
					}
					if (mode == 3 && unit.actionState == 0 && unit.playerId == side) {
						return unit;
					}
				}
			}
		}
		return null;
	}

	/**
	 * True only when the cell is a castle tile whose side belongs to team k. Plain tiles and
	 * castle index 0 give false.
	 */
	public final boolean belongsToSide(int i, int j, int k) {
		int l;
		if ((l = sideOfCastle(tileIndex(i, j))) > -1) {
			return k == sideFacing[l];
		}
		return false;
	}

	public final int sideOfCastle(int i) {
		// Index 0 and -1 have no side. Other indices look up the side loadLevel assigned.
		if (i != -1 && i != 0)
			return castleSideIndex[i];
		return -1;
	}

	public final boolean isCastleOf(int i, int j, int k) {
		return tileIndex(i, j) == castleTileOwner[k];
	}

	public final int tileIndex(int posx, int posy) {
		return tileIndexIn(posx, posy, tileMap);
	}

	public final int tileIndexIn(int posx, int posy, byte[][] map) {
		// Owned codes come in pairs per index. With offset 37, codes 37 and 38 give 0 and codes 41
		// and 42 give 2. Lower codes give -1.
		if (map[posx][posy] >= tileOffset) {
			return (map[posx][posy] - tileOffset) / 2;
		}
		return -1;
	}

	public final AnimatedSprite spawnEffect(AnimatedSprite prototype, int posx,
			int posy, int vx, int vy, int mode, int interval) {
		AnimatedSprite sprite;
		(sprite = AnimatedSprite.createEffect(prototype, vx, vy, 0, mode,
				interval, (byte) 0)).setPosition(posx, posy);
		pendingEffects.addElement(sprite);
		return sprite;
	}

	public final void addEffect(AnimatedSprite effect) {
		effects.addElement(effect);
	}

	public final void startShake(int length) {
		// Length and start are in nowTime milliseconds. updateBattleAnim ends the shake in the
		// duel view.
		shaking = true;
		shakeLength = length;
		shakeStart = nowTime;
	}

	public final void removeEffect(AnimatedSprite sprite) {
		effects.removeElement(sprite);
	}

	/**
	 * Loads the shared sprites and the tile-property table while reporting progress to the loading
	 * screen, then hands the display to the title screen. Errors are printed and loading stops
	 * where it failed.
	 */
	public final void loadAssets() {
		battlePhaseMode = 4;
		try {
			reportProgress(28);
			GameMenuPage.frameTheme = this;
			reportProgress(29);
			ScreenBase.buildSinTable();
			reportProgress(30);
			GameCanvas.loadFonts();
			reportProgress(32);
			reportProgress(34);
			reportProgress(36);
			hudIconsSprite = new AnimatedSprite("hud_icons", false, 1);
			GameMenuPage.statusIcons = new AnimatedSprite("hud_icons", true, 1);
			reportProgress(38);
			reportProgress(40);
			reportProgress(42);
			reportProgress(46);
			menuSprite = new AnimatedSprite("menu", false, 1);
			reportProgress(48);
			mapSprite = new AnimatedSprite("map_block", false, 1);
			reportProgress(50);
			reportProgress(52);
			sparkSprite = new AnimatedSprite("small_spark", false, 1);
			reportProgress(54);
			reportProgress(56);
			reportProgress(62);
			DataInputStream maptielesprite = new DataInputStream(
					GameCanvas.openResource("tiles0.prop"));
			// The prop file is a short count, a second short that is skipped, then one terrain
			// byte per tile code.
			short propSize = maptielesprite.readShort();
			maptielesprite.readShort();
			tileProps = new byte[propSize];
			for (int i = 0; i < propSize; i++) {
				tileProps[i] = maptielesprite.readByte();
			}
			System.out.println("####");
			for (int i = 0; i < tileProps.length; i++)
				System.out.print(tileProps[i] + ",");
			System.out.println("####" + tileProps.length);

			maptielesprite.close();
			reportProgress(72);
			tileOffset = TILE_PROP_BASE;
			viewWidth = ScreenBase.screenWidth;
			viewHeight = ScreenBase.screenHeight;
			halfScreenWidth = viewWidth >> 1;
			halfScreenHeight = viewHeight >> 1;
			reportProgress(84);
			reportProgress(100);
			battlePhaseMode = 0;
			ScreenBase.gameUtil.currentScreen = ScreenBase.gameUtil.titleScreen;
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("void b()");
		}
	}

	/**
	 * Each step also calls checkExit, so the loading work passes through it between stages.
	 */
	public final void reportProgress(int i) {
		progressValue = i;
		ScreenBase.gameUtil.checkExit();
	}

	public final DataInputStream openMapStream(int i) {
		try {
			// On failure it returns a stream over null, so the first read throws and loadLevel's
			// catch ends the load.
			return new DataInputStream(GameCanvas.openResource("map" + i + ".bin"));
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("i_tring m_str_I_b(int i1)_up");
			return new DataInputStream(null);
		}
	}

	public static UnitState getSide(Vector v, byte index) {
		return (UnitState) v.elementAt(index);
	}

	public final void loadUnits() {
		reportProgress(50);
		unitSprite = new AnimatedSprite("unit", true, 3);
		try {
			System.gc();
			// The map area loses the bottom bar's height, and the half height follows it for
			// centring.
			viewHeight = ScreenBase.screenHeight - bottomBarHeight;
			halfScreenHeight = viewHeight >> 1;
			Unit.loadUnitTable(this);
			tileOffset = TILE_PROP_BASE;

			reportProgress(60);

			byte abyte1[] = GameCanvas.readResourceBytes("unit.png");

			// 按阵营重新着色部队图片
			for (int i = 0; i < 3; i++) {
				byte abyte2[] = new byte[abyte1.length];
				System.arraycopy(abyte1, 0, abyte2, 0, abyte1.length);

				if (i < 2) {
					byte byte0 = getSide(WarMapScreen.battles, (byte) i).owner;
					GameCanvas.recolorPng(abyte2, byte0 + 1);
					System.out.println("##" + (byte0 + 1));
					// Owner 2, for example, gives colour frames 35 and 36 for that side's column.
					tileVariants[0][i + 1] = (byte) (31 + byte0 * 2);
					tileVariants[1][i + 1] = (byte) (32 + byte0 * 2);
				} else {
					GameCanvas.recolorPng(abyte2, 0);
				}

				unitSprite.images[i] = Image.createImage(abyte2, 0, abyte2.length);
			}

			System.out.println("##############@@$$##");
			for (int i = 0; i < tileVariants.length; i++) {
				for (int j = 0; j < tileVariants[i].length; j++)
					System.out.print(tileVariants[i][j] + ",");
				System.out.println();
			}

			reportProgress(85);
			cursorSprite = new AnimatedSprite("cursor", true, 1);
			redSparkSprite = new AnimatedSprite("redspark", false, 1);
			reportProgress(90);
			smokeSprite = new AnimatedSprite("smoke", false, 1);
			sparkEffectSprite = new AnimatedSprite("spark", false, 1);
			reportProgress(92);

			// cursorCopySprite shares the cursor art but shows frame 5 only. renderFrame draws it
			// at the end of movePath.
			cursorSprite.initSequence((byte) 0);
			cursorCopySprite = new AnimatedSprite(cursorSprite);
			byte abyte3[] = { 5 };
			cursorCopySprite.setFrameSequence(abyte3);
			reportProgress(98);
			smokeSparkSprite = new AnimatedSprite("b_smoke", false, 1);
			// Setting battlePhaseMode 1 replaces the loading screen with the map in paint.
			if (battlePhaseMode == 1)
				return;
			battlePhaseMode = 1;
		} catch (Exception ex) {
			System.out.println("i_a(int i1, int j1)_up");
			ex.printStackTrace();
		}
	}

	/**
	 * Reads map<toCity>.bin: one byte for columns, one for rows, then one byte per cell, column by
	 * column. It then creates every unit and sets the first active side. Any failure is printed
	 * and leaves the battle partly built.
	 */
	public final void loadLevel(int levelIndex) {
		UnitState side0 = (UnitState) WarMapScreen.battles.firstElement();
		showBanner = true;

		sideFacing[0] = 0;
		sideFacing[1] = 1;
		sideFacing[2] = 0;
		sideFacing[3] = 0;
		try {
			floatingTexts = new Vector();
			endFadeOn = false;
			showCursor = true;
			transitionActive = false;
			movePath = null;
			killedUnit = null;
			effectTarget = null;
			dyingUnit = null;
			deadUnit = null;
			deadUnits.removeAllElements();
			turnsTaken = 0;
			activeSide = 0;
			aiStep = 0;
			clearUnits();
			sideUnits = null;
			tileMap = (byte[][]) null;
			moveMap = (byte[][]) null;

			reportProgress(60);

			sideCount = 0;
			for (int i = 0; i < 5; i++)
				castleSideIndex[i] = -1;

			mapDirty = true;
			DataInputStream mapDataStream = openMapStream(side0.toCity);

			mapCols = mapDataStream.readByte();
			mapRows = mapDataStream.readByte();
			tileMap = new byte[mapCols][mapRows];
			moveMap = new byte[mapCols][mapRows];
			attackHeat = new byte[mapCols][mapRows];
			castleCount = 0;

			int tilyIndex = 0;
			byte[][] startPositions2 = new byte[30][3];
			byte[][] castlePositions2 = new byte[30][2];
			reportProgress(70);
			for (short posx = 0; posx < mapCols; posx++) {
				for (short posy = 0; posy < mapRows; posy++) {
					tileMap[posx][posy] = mapDataStream.readByte();
					moveMap[posx][posy] = 0;
					// Cells with owned codes or code 27 are recorded as start rows. Castles
					// (terrain 9) also get a side number in map order when gameMode is 1, so the
					// first castle index met becomes side 0.
					if (tileMap[posx][posy] >= tileOffset || tileMap[posx][posy] == 27) {
						int tileindex = tileIndex(posx, posy);
						startPositions2[tilyIndex][0] = (byte) posx;
						tileVariants[tilyIndex][0] = tileMap[posx][posy];
						startPositions2[tilyIndex][1] = (byte) posy;
						startPositions2[tilyIndex][2] = (byte) tileindex;
						tilyIndex++;
						if (terrainAt(posx, posy) == 9) {
							if (gameMode == 1 && tileindex != 0 && castleSideIndex[tileindex] == -1) {
								castleTileOwner[sideCount] = (byte) tileindex;
								castleSideIndex[tileindex] = sideCount;
								sideCount++;
							}
							castlePositions2[castleCount][0] = (byte) posx;
							castlePositions2[castleCount][1] = (byte) posy;
							castleCount++;
						}
					}
				}
			}
			mapDataStream.close();
			System.out.println("Castleposition");
			for (int i = 0; i < startPositions2.length; i++) {
				for (int j = 0; j < startPositions2[i].length; j++) {
					System.out.print(startPositions2[i][j] + ",");
				}
				System.out.println();
			}

			// The first two rows are renumbered as slots 0 and 1.
			startPositions2[0][2] = 0;
			startPositions2[1][2] = 1;
			unitAttackPower = new int[tilyIndex];
			startPositions = new byte[tilyIndex][];
			for (short posx = 0; posx < tilyIndex; posx++) {
				startPositions[posx] = startPositions2[posx];
			}

			castlePositions = new byte[castleCount][2];
			System.arraycopy(castlePositions2, 0, castlePositions, 0, castleCount);

			reportProgress(80);

			mapPixelWidth = mapCols * 24;
			mapPixelHeight = mapRows * 24;
			for (int i = 0; i < tileMap.length; i++) {
				for (int j = 0; j < tileMap[i].length; j++) {
					System.out.print(tileMap[i][j] + ",");
				}
				System.out.println();
			}
			try {
				for (short posx = 0; posx < startPositions.length; posx++) {
					byte index;
					if ((index = startPositions[posx][2]) > 0 && sideAi[sideOfCastle(index)] == 2) {
						setTileVariant(startPositions[posx][0], startPositions[posx][1], 0);
					}
				}
			} catch (Exception ex) {
			}
			sideUnits = new Unit[sideCount];
			sideUnitsPerSide = new Unit[sideCount][4];
			sideUnitCount = new int[sideCount];

			// startPositions is rebuilt with one row per castle: its column, its row, and its
			// order as the slot.
			startPositions = new byte[2][3];
			for (int i = 0; i < castlePositions.length; i++) {
				for (int j = 0; j < castlePositions.length; j++) {
					startPositions[i][j] = castlePositions[i][j];
				}
				startPositions[i][2] = (byte) i;
			}

			for (int i = 0; i < castlePositions.length; i++) {
				for (int j = 0; j < castlePositions[i].length; j++) {
					System.out.print(castlePositions[i][j] + ",");
				}
				System.out.println();
			}
			for (int i = 0; i < startPositions.length; i++) {
				for (int j = 0; j < startPositions[i].length; j++) {
					System.out.print(startPositions[i][j] + ",");
				}
				System.out.println();
			}
			sideGroup = new byte[2];

			System.out.println("  部队数量  ：  " + getSide(WarMapScreen.battles, (byte) 0).heroes.size());
			System.out.println("  部队数量  ：  " + getSide(WarMapScreen.battles, (byte) 1).heroes.size());

			int s = 0;
			try {
				// 按阵营在城堡周围布置部队
				for (; s < WarMapScreen.battles.size(); s++) {
					UnitState armyState = (UnitState) WarMapScreen.battles.elementAt(s);
					sideGroup[s] = armyState.owner;
					sideAi[s] = armyState.controller;
					// Followers fill a grid to the left of the castle, column by column, with dy
					// from -1 to 1. The cell (0, 0) is replaced by (0, 1): followers go to
					// (-2,-1), (-2,0), (-2,1), (-1,-1) and so on.
					int dx = -2;
					int dy = -1;
					for (int i = 0; i < armyState.heroes.size(); i++) {
						byte itemsByte[] = (byte[]) armyState.heroes.elementAt(i);
						// A record with 0 troops enters the battle with 1. The record itself is
						// changed.
						if (itemsByte[1] == 0) {
							itemsByte[1] = 1;
						}
						if (i == armyState.leaderIndex) {
							sideUnits[s] = Unit.create(WarMapScreen.heroStats[itemsByte[0]][3], (byte) s,
									castlePositions[s][0], castlePositions[s][1],
									WarMapScreen.heroNames[itemsByte[0]], itemsByte[1], itemsByte[0]);
							sideUnits[s].flagged = true;
						} else {
							if (dx == 0 && dy == 0) {
								dy++;
							}
							System.out.println("x " + dx + "y " + dy);
							Unit.create(WarMapScreen.heroStats[itemsByte[0]][3], (byte) s,
									castlePositions[s][0] + dx, castlePositions[s][1] + dy,
									WarMapScreen.heroNames[itemsByte[0]], itemsByte[1], itemsByte[0]);
							if (++dy == 2) {
								dy = -1;
								dx++;
							}
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				System.out.println("######");
			}

			waitingForAi = false;

			// 游标位置
			for (short i = 0; i < sideUnits.length; i++) {
				if (sideUnits[i] == null) {
					sideCursor[i][0] = 0;
					sideCursor[i][1] = 0;
				} else {
					sideCursor[i][0] = (byte) sideUnits[i].tileX;
					sideCursor[i][1] = (byte) sideUnits[i].tileY;
				}
			}

			// The first side whose sideAi is not 2 starts. Each skipped side adds one to
			// turnsTaken.
			if (gameMode == 1) {
				aiStep = 100;
				canTakeInput = true;
				for (short b = 0; b < sideCount; b++) {
					if (sideAi[b] != 2) {
						activeSide = (byte) b;
						break;
					}
					turnsTaken++;
				}
			}

			if (sideUnits[activeSide] != null) {
				centerViewOn(sideUnits[activeSide].tileX, sideUnits[activeSide].tileY);
				centerCursorOn(sideUnits[activeSide].tileX, sideUnits[activeSide].tileY);
			}
			unitAtTile = new Unit[startPositions.length];
			unitAttackCounts = new byte[startPositions.length];
			tileSprites = new AnimatedSprite[startPositions.length];
			// Smoke sprites start hidden. tick restarts them at random while the map is idle.
			for (short posx = 0; posx < startPositions.length; posx++) {
				if (terrainAt(startPositions[posx][0], startPositions[posx][1]) == 8) {
					tileSprites[posx] = AnimatedSprite.createEffect(smokeSparkSprite, 0, -1, 0, 1, 250, (byte) 0);
					tileSprites[posx].alive = false;
				}
			}
			reportProgress(90);

			// A computer side that starts needs its acting order before handleIdle runs.
			if (sideAi[activeSide] == 0) {
				computeUnitOrder();
			}
			reportProgress(100);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("i_j()_up");
		}
	}

	public final void clearUnits() {
		allUnits = new Vector();
		selectedUnit = null;
		actionTargets = null;
		focusUnit = null;
	}

	/**
	 * Snaps the sprite at once, unlike the 8 px sliding in tick, and refreshes hoverUnit.
	 */
	public final void centerCursorOn(int a, int b) {
		cursorCol = a;
		cursorRow = b;
		cursorSprite.setPosition(cursorCol * 24, cursorRow * 24);
		hoverUnit = findUnit(cursorCol, cursorRow, (byte) 0, (byte) -1);
	}

	// 按兵种优先级和血量排序AI行动顺序
	public final void computeUnitOrder() {
		// Takes only the active side's ready units (state 0). Each one is inserted before the
		// first listed unit with a higher table value, or with the same value and more hp. For
		// example, values 3 (80 hp), 0, 3 (40 hp) order as 0, then 3 at 40 hp, then 3 at 80 hp.
		Unit[] units = collectUnits(-1, 0, activeSide);
		unitOrderList = new Vector(units.length);
		for (int i = 0; i < units.length; i++) {
			int j;
			for (j = 0; j < i; j++) {
				Unit unit = (Unit) unitOrderList.elementAt(j);
				byte byte1 = unitOrderTable[unit.typeId];
				byte byte0;
				if ((byte0 = unitOrderTable[units[i].typeId]) < byte1
						|| byte0 == byte1 && units[i].hp < unit.hp) {
					unitOrderList.insertElementAt(units[i], j);
					break;
				}
			}
			if (j == i) {
				unitOrderList.addElement(units[i]);
			}
		}

		// Clears the slot reservations and counts, so each AI turn plans from scratch.
		unitAtTile = new Unit[startPositions.length];
		unitAttackCounts = new byte[startPositions.length];
		Unit.moveStep = Unit.MAX_UNIT_TYPES;
		aiSubState = 0;
		aiState = 0;
	}

	public final Unit[] collectUnits(int a, int b, byte side) {
		Vector vector = new Vector();
		int size = allUnits.size();
		for (int i = 0; i < size; i++) {
			Unit unit = (Unit) allUnits.elementAt(i);
			// -1 for typeId or side means any. State -1 means any state but 3, the state given to
			// killed units.
			if (((a == -1) || (unit.typeId == a))
					&& (((b == -1) && (unit.actionState != 3)) || (b == unit.actionState))
					&& ((side == -1) || (unit.playerId == side))) {
				vector.addElement(unit);
			}
		}
		Unit[] unitAry = new Unit[vector.size()];
		vector.copyInto(unitAry);
		return unitAry;
	}

	public final void centerViewOn(int i, int j) {
		// Aims at the centre of the cell, 12 px in from its corner.
		setViewOffset((i * 24) + 12, (j * 24) + 12);
	}

	public final void setViewOffset(int i, int j) {
		viewX = clampViewX(i);
		viewY = clampViewY(j);
	}

	/**
	 * Returns the view offset that centres pixel i, clamped between viewWidth - mapPixelWidth
	 * and 0 so nothing shows past the map edges. A map narrower than the screen is centred with a
	 * positive offset. With a 240 px screen and a 480 px map, i 100 gives 0 and i 400 gives -240.
	 */
	public final int clampViewX(int i) {
		int j;
		if (mapPixelWidth > viewWidth) {
			if ((j = halfScreenWidth - i) > 0) {
				j = 0;
			} else if (j < viewWidth - mapPixelWidth) {
				j = viewWidth - mapPixelWidth;
			}
		} else {
			j = (viewWidth - mapPixelWidth) / 2;
		}
		return j;
	}

	/**
	 * Same clamping as clampViewX, using heights.
	 */
	public final int clampViewY(int i) {
		int j;
		if (mapPixelHeight > viewHeight) {
			if ((j = halfScreenHeight - i) > 0) {
				j = 0;
			} else if (j < viewHeight - mapPixelHeight) {
				j = viewHeight - mapPixelHeight;
			}
		} else {
			j = (viewHeight - mapPixelHeight) / 2;
		}
		return j;
	}

	/**
	 * Keeps the parity of the code's offset and swaps its index for k. With offset 37, code 40 and
	 * k 1 pass 37 + 2 + 1 = 40 to setTile.
	 */
	public final void setTileVariant(int i, int j, int k) {
		if (tileMap[i][j] >= tileOffset) {
			setTile((byte) (tileOffset + k * 2 + (tileMap[i][j] - tileOffset) % 2), i, j);
		}
	}

	public final void setTile(byte byte0, int i, int j) {
		// Stores one less than the code given, so setTile(27, …) writes 26 into tileMap.
		tileMap[i][j] = (byte) (byte0 - 1);
	}

	/**
	 * Only the visible cells are drawn, and rows and columns are clamped to the map. startX and
	 * startY carry the part of a cell scrolled past the left or top edge. Codes below 37 are drawn
	 * as map frames directly; others go through tileVariantFor.
	 */
	public final void drawMap(Graphics g) {
		int startCol;
		if ((startCol = -viewX / 24) < 0) {
			startCol = 0;
		}
		int startRow;
		if ((startRow = -viewY / 24) < 0) {
			startRow = 0;
		}

		int endCol;
		if ((endCol = (viewWidth - viewX - 1) / 24) >= mapCols) {
			endCol = mapCols - 1;
		}
		int endRow;
		if ((endRow = (viewHeight - viewY - 1) / 24) >= mapRows) {
			endRow = mapRows - 1;
		}

		int startX;
		if (viewX < 0) {
			startX = viewX % 24;
		} else {
			startX = viewX;
		}

		int startY;
		if (viewY < 0) {
			startY = viewY % 24;
		} else {
			startY = viewY;
		}

		int cursorMark = 1;
		if (cursorHidden) {
			cursorMark = 2;
		}

		int py = startY;
		for (int y = startRow; y <= endRow; y++) {
			int px = startX;
			for (int x = startCol; x <= endCol; x++) {
				byte tile = tileMap[x][y];
				// With a range shown, highlighted cells skip this first pass unless cursorMaxStep
				// is set. Either way they are drawn in the block below, followed by the hatch
				// marker.
				if (!selectionLocked || moveMap[x][y] == 0 || cursorMaxStep > 0) {
					if (tile < 37) {
						mapSprite.drawRegions(g, px, py, tile);
					} else {
						mapSprite.drawRegions(g, px, py, tileVariantFor(tile));
					}
				}

				if (selectionLocked && moveMap[x][y] > 0) {
					if (tile < 37) {
						mapSprite.drawRegions(g, px, py, tile);
					} else {
						mapSprite.drawRegions(g, px, py, tileVariantFor(tile));
					}

					drawMarker(px, py, (byte) cursorMark);
					if (cursorMaxStep != 0) {
						g.setClip(0, 0, viewWidth, viewHeight);
					}
				}

				int k2;
				if ((k2 = y + 1) < mapRows && tileProps[tileMap[x][k2]] == 9) {
				}
				px += 24;
			}

			py += 24;
		}
	}

	/**
	 * Seven diagonal lines hatch a 20 px square inset 2 px in the cell. Mode 2 draws them red.
	 */
	public void drawMarker(int posx, int posy, byte tile) {
		posx += 2;
		posy += 2;
		if (tile == 2) {
			canvasGraphics.setColor(0xff0000);
		} else {
			canvasGraphics.setColor(0xffa8);
		}

		canvasGraphics.drawLine(posx, posy, posx + 24 - 4, posy + 24 - 4);
		canvasGraphics.drawLine(posx, posy + 6, posx + 18 - 4, posy + 24 - 4);
		canvasGraphics.drawLine(posx, posy + 12, posx + 12 - 4, posy + 24 - 4);
		canvasGraphics.drawLine(posx, posy + 18, posx + 6 - 4, posy + 24 - 4);
		canvasGraphics.drawLine(posx + 6, posy, posx + 24 - 4, posy + 18 - 4);
		canvasGraphics.drawLine(posx + 12, posy, posx + 24 - 4, posy + 12 - 4);
		canvasGraphics.drawLine(posx + 18, posy, posx + 24 - 4, posy + 6 - 4);
	}

	/**
	 * A code equal to row 0's code maps to row 0 column 1, and one equal to row 1's code maps to
	 * row 1 column 2. A code one below row 0's maps to row 1 column 1, and one below row 1's maps
	 * to row 0 column 2. No match gives 0.
	 */
	public byte tileVariantFor(byte tile) {
		for (int i = 0; i < tileVariants.length; i++) {
			if (tile == tileVariants[i][0] && i == 0) {
				return tileVariants[i][1];
			}

			if (tile == tileVariants[i][0] && i == 1) {
				return tileVariants[i][2];
			}

			if (tile + 1 == tileVariants[i][0] && i == 0) {
				return tileVariants[i + 1][1];
			}

			if (tile + 1 == tileVariants[i][0] && i == 1) {
				return tileVariants[0][2];
			}
		}
		return 0;
	}

	/**
	 * Moves half the remaining distance per call, clamped between minCameraStep and maxCameraStep.
	 * With 1 and 12, a 100 px gap moves 12, 5 px moves 2 and 1 px moves 1. camerasIdle stays true
	 * only when already in place.
	 */
	public final void scrollToward(int i, int j) {
		camerasIdle = true;
		int k = clampViewX(i);
		int l = clampViewY(j);
		int i1 = k - viewX;
		int j1 = l - viewY;
		if (i1 != 0) {
			int i2 = i1 / 2;
			if (i1 < 0) {
				if (i2 > -minCameraStep) {
					i2 = -minCameraStep;
				} else if (i2 < -maxCameraStep) {
					i2 = -maxCameraStep;
				}
			} else if (i2 < minCameraStep) {
				i2 = minCameraStep;
			} else if (i2 > maxCameraStep) {
				i2 = maxCameraStep;
			}
			viewX += i2;
			camerasIdle = false;
		}
		if (j1 != 0) {
			int j2 = j1 / 2;
			if (j1 < 0) {
				if (j2 > -minCameraStep) {
					j2 = -minCameraStep;
				} else if (j2 < -maxCameraStep) {
					j2 = -maxCameraStep;
				}
			} else if (j2 < minCameraStep) {
				j2 = minCameraStep;
			} else if (j2 > maxCameraStep) {
				j2 = maxCameraStep;
			}
			viewY += j2;
			camerasIdle = false;
		}
	}

	public final void followCursor() {
		if (focusUnit == null) {
			scrollToward(cursorSprite.posX + 12, cursorSprite.posY + 12);
			return;
		}
		scrollToward(focusUnit.posX + 12, focusUnit.posY + 12);
	}

	/**
	 * Draws the duel: two halves split by a 2 px line below the top panel, then the sorted
	 * effects, the bottom bar, both HUDs and the name panel. An effect is clipped by priority: 0
	 * to the left half, 1 to the right half, others to the full width.
	 */
	public final void drawBattleHud(Graphics g) {
		int i1 = 0;
		int j1 = 0;
		// While shaking, everything in the duel area is offset by up to 9 px sideways and 2 px
		// down.
		if (shaking) {
			i1 = GameCanvas.nextRandom() % 10;
			j1 = GameCanvas.nextRandom() % 3;
		}
		g.translate(0, bottomBarY);
		g.setClip(0, 0, viewWidth, bottomY);
		System.out.println("i1   :  " + i1 + "j1   :  " + j1);
		leftBattleView.drawBackground(g, i1, j1);
		rightBattleView.drawBackground(g, i1 + halfScreenWidth, j1);

		g.setColor(0);
		g.fillRect(halfScreenWidth - 1 + i1, 0, 2, bottomY);

		leftBattleView.drawUnits(g);
		rightBattleView.drawUnits(g);

		// 按纵坐标排序特效
		Vector vector = new Vector(effects.size());
		for (int i = 0; i < effects.size(); i++) {
			AnimatedSprite animatedsprite = (AnimatedSprite) effects.elementAt(i);
			int j = 0;
			// Unfrozen effects are sorted by foot position (posY + anchorY) so lower ones draw
			// later. Frozen ones go to the end in arrival order.
			if (!animatedsprite.frozen) {
				for (; j < vector.size(); j++) {
					AnimatedSprite animatedsprite1 = (AnimatedSprite) vector.elementAt(j);
					if (animatedsprite1.frozen
							|| animatedsprite.posY + animatedsprite.anchorY < animatedsprite1.posY
									+ animatedsprite1.anchorY) {
						vector.insertElementAt(animatedsprite, j);
						break;
					}
				}
			} else {
				vector.addElement(animatedsprite);
			}
			if (j == vector.size()) {
				vector.addElement(animatedsprite);
			}
		}
		effects = vector;
		for (int k = 0; k < effects.size(); k++) {
			AnimatedSprite animatedsprite2;
			if ((animatedsprite2 = (AnimatedSprite) effects.elementAt(k)).priority == 0) {
				g.setClip(0, 0, halfScreenWidth, bottomY);
			} else if (animatedsprite2.priority == 1) {
				g.setClip(halfScreenWidth, 0, halfScreenWidth, bottomY);
			} else {
				g.setClip(0, 0, viewWidth, bottomY);
			}
			AnimatedSprite animatedsprite3 = (AnimatedSprite) effects.elementAt(k);
			animatedsprite3.drawEffect(g, 0, animatedsprite3.accumY);
		}

		g.translate(0, -bottomBarY);
		g.setClip(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
		int a = ScreenBase.screenHeight - bottomBarHeight;
		g.setColor(14672074);
		g.fillRect(0, a, ScreenBase.screenWidth, bottomBarHeight);
		GameMenuPage.drawFramedBox(canvasGraphics, 0, a, ScreenBase.screenWidth, bottomBarHeight,
				(byte) 2, (byte) 2);
		g.setClip(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
		leftBattleView.drawHud(g);
		g.translate(halfScreenWidth, 0);
		rightBattleView.drawHud(g);
		g.translate(-halfScreenWidth, 0);

		drawBattleSplit(g, leftBattleView.unit, rightBattleView.unit, 0);
		if (transitionIn) {
			drawFadeBars(g, 0, transitionStep, 16, 1, 0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
		}
	}

	/**
	 * Moves each RGB channel alpha/gamma of the way from num1 to num2. Alpha 0 and alpha equal to
	 * gamma return the end colours unchanged. Blending 0x000000 toward 0xff0000 at 1/2 gives
	 * 0x7f0000.
	 */
	public final static int blendColor(int num1, int num2, int alpha, int gamma) {
		if (alpha == 0)
			return num1;
		if (alpha == gamma)
			return num2;
		int a1 = num1 & 0xff0000;
		int a2 = num1 & 0xff00;
		int a3 = num1 & 0xff;
		return (a1 + (((num2 & 0xff0000) - a1) * alpha / gamma & 0xff0000))
				| (a2 + (((num2 & 0xff00) - a2) * alpha / gamma & 0xff00))
				| (a3 + ((num2 & 0xff) - a3) * alpha / gamma);
	}

	public final static void drawFadeBars(Graphics g, int startColor,
			int alpha, int duration, int direction, int x, int y, int width,
			int height) {
		// Eight bars, each an eighth of the width plus 1. Bar i starts i steps late and is full
		// after span = duration - 7 steps. With duration 16, span is 9: at step 5 bar 0 is 5/9
		// covered and bar 5 is empty. Direction 1 draws the uncovered part instead, so bars
		// shrink.
		int bars = 8;
		int slotWidth = width / bars + 1;
		int barHeight = height / 1;
		int span = duration - (bars - 1);
		for (int i = 0; i < bars; i++) {
			int progress = alpha - i * 1;
			if (progress < 0)
				progress = 0;
			int barWidth;
			if (progress >= span) {
				barWidth = slotWidth;
			} else
				barWidth = slotWidth * progress / span;
			int offset;
			if (direction == 1) {
				offset = i * slotWidth + barWidth;
				barWidth = slotWidth - barWidth;
			} else
				offset = i * slotWidth;
			// Opacity follows coverage: a full bar is drawn at alpha 255 and a half-covered one at
			// about 127.
			GameCanvas.setGraphicsColor(g, (255 * barWidth / slotWidth) << 24 | startColor);
			for (int j = 0; j < 1; j++)
				g.fillRect(x + offset, y, barWidth, barHeight);
		}
	}

	/**
	 * Each half shows a unit's title and, beside an icon, heroStats column 1 of its bonusIndex.
	 */
	public final void drawBattleSplit(Graphics g, Unit left, Unit right, int top) {
		int height = bottomBarY - 2;
		g.setColor(3417644);
		g.setClip(0, top, viewWidth, height);
		g.fillRect(0, top, viewWidth, height);
		WarMapScreen.drawBox(g, 0, top, viewWidth / 2, height, false);
		WarMapScreen.drawBox(g, viewWidth / 2, top, viewWidth / 2, height, false);
		g.setFont(GameMenuPage.smallFont);
		hudIconsSprite.drawRegions(g, viewWidth / 4 + 10, top + 9, 0);
		hudIconsSprite.drawRegions(g, viewWidth * 3 / 4 + 10, top + 9, 0);
		g.setColor(0xffffff);
		g.drawString(left.title, 5, top + 2, 20);
		g.drawString(right.title, viewWidth / 2 + 5, top + 2, 20);
		g.drawString("" + WarMapScreen.heroStats[left.bonusIndex][1], viewWidth / 4 + 20, top + 2, 20);
		g.drawString("" + WarMapScreen.heroStats[right.bonusIndex][1], viewWidth * 3 / 4 + 20, top + 2, 20);
	}

	/**
	 * Three nested rectangles: a fixed outer edge, a 1 px ring of borderColor, and fillColor inset
	 * 3 px.
	 */
	public static final void drawBox(Graphics g, int x, int y, int w, int h,
			int fillColor, int borderColor) {
		g.setColor(0x424963);
		g.fillRect(x, y, w, h);
		g.setColor(borderColor);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
		g.setColor(fillColor);
		g.fillRect(x + 3, y + 3, w - 6, h - 6);
	}

	public void renderFrame(Graphics g) {
		if (battlePhaseMode == 2) {
			drawBattleHud(g);
			return;
		}
		if (battleStarting) {
			return;
		}
		// During a fade only the bars are drawn. Past step 16 the screen stays black for the end
		// fade and is left untouched otherwise.
		if (transitionActive) {
			if (transitionStep >= 16) {
				if (battleMode != 8) {
					return;
				}
				g.setColor(0);
				g.fillRect(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
				return;
			}
			drawFadeBars(g, 0, transitionStep, 16, 0, 0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
			return;
		}
		if (battlePhaseMode == 0) {
			g.setClip(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
		} else if (battleMode == 8 && !transitionActive) {
			String title = "GAME OVER";
			g.setClip(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
			g.setFont(GameMenuPage.smallFont);
			g.setColor(0);
			g.fillRect(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
			if (gameMode == 0) {
			}
		} else {
			g.setClip(0, 0, viewWidth, viewHeight);
			// Black fills the area a small map, centred by clampViewX and clampViewY, does not
			// cover.
			if (mapPixelWidth < viewWidth || mapPixelHeight < viewHeight) {
				g.setColor(0);
				g.fillRect(0, 0, viewWidth, viewHeight);
			}
			if (shaking) {
				int shakeX = GameCanvas.nextRandom() % 10;
				int shakeY = GameCanvas.nextRandom() % 4;
				g.translate(shakeX, shakeY);
				drawMap(g);
				g.translate(-shakeX, -shakeY);
			} else {
				drawMap(g);
			}
			int size = allUnits.size();
			for (int i = 0; i < size; i++) {
				Unit unit;
				// Dead units show map frame 37 in place. The selected unit is skipped here and
				// drawn after the path so it stays on top.
				if ((unit = (Unit) allUnits.elementAt(i)).actionState == 3) {
					mapSprite.drawRegions(g, viewX + unit.posX, viewY + unit.posY, 37);
				} else if (unit != selectedUnit) {
					unit.drawUndimmed(g, viewX, viewY);
				}
			}
			size = allUnits.size();
			for (int i = 0; i < size; i++) {
				((Unit) allUnits.elementAt(i)).drawHp(g, viewX, viewY);
			}
			// 移动路径
			if (movePath != null) {
				g.setColor(831858);
				// segLen is 12 + pathWidth/4 = 14 and segOff is 24 - 14 = 10. Each cell draws a
				// bar toward its previous and its next cell, and the two overlap at the centre.
				int segLen = 12 + pathWidth / 4;
				int segOff = 24 - segLen;
				int steps = movePath.size();
				for (int i = 0; i < steps; i++) {
					short[] step = (short[]) movePath.elementAt(i);
					int px = step[0] * 24 + viewX;
					int py = step[1] * 24 + viewY;
					int centerX = px + 12;
					int centerY = py + 12;
					if (i != 0) {
						short[] prev = (short[]) movePath.elementAt(i - 1);
						if (prev[0] == step[0] + 1) {
							g.fillRect(px + segOff, centerY - pathHalf, segLen, pathWidth);
						} else if (prev[0] == step[0] - 1) {
							g.fillRect(px, centerY - pathHalf, segLen, pathWidth);
						} else if (prev[1] == step[1] + 1) {
							g.fillRect(centerX - pathHalf, py + segOff, pathWidth, segLen);
						} else if (prev[1] == step[1] - 1) {
							g.fillRect(centerX - pathHalf, py, pathWidth, segLen);
						}
					}
					if (i == steps - 1) {
						g.setClip(0, 0, viewWidth, viewHeight);
						cursorCopySprite.drawFrame(g, centerX, centerY, (byte) 0);
					} else {
						short[] next = (short[]) movePath.elementAt(i + 1);
						if (next[0] == step[0] + 1) {
							g.fillRect(px + segOff, centerY - pathHalf, segLen, pathWidth);
						} else if (next[0] == step[0] - 1) {
							g.fillRect(px, centerY - pathHalf, segLen, pathWidth);
						} else if (next[1] == step[1] + 1) {
							g.fillRect(centerX - pathHalf, py + segOff, pathWidth, segLen);
						} else if (next[1] == step[1] - 1) {
							g.fillRect(centerX - pathHalf, py, pathWidth, segLen);
						}
					}
				}
			}
			if (selectedUnit != null) {
				selectedUnit.drawUndimmed(g, viewX, viewY);
				selectedUnit.drawHp(g, viewX, viewY);
			}
			if (showCursor) {
				cursorSprite.draw(g, viewX, viewY);
			}
			size = floatingTexts.size();
			for (int i = 0; i < size; i++) {
				AnimatedSprite text = (AnimatedSprite) floatingTexts.elementAt(i);
				text.drawEffect(g, viewX, viewY + text.accumY);
			}
			g.setClip(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
			int barTop = ScreenBase.screenHeight - bottomBarHeight;
			GameMenuPage.drawFramedBox(g, 0, barTop, viewWidth, bottomBarHeight, (byte) 2, (byte) 2);
			g.setClip(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
			// With bottomBarHeight 32, pad is (32 - 24) >> 1 = 4. The tile box is 32 px square at
			// the right edge and holds the cursor's tile. selectGauge pushes the box and text
			// down.
			int pad = bottomBarHeight - 24 >> 1;
			int boxSize = 24 + pad * 2;
			int boxX = ScreenBase.screenWidth - boxSize;
			int boxY = barTop + selectGauge;
			int textY = ScreenBase.screenHeight - bottomBarHeight / 2 + selectGauge;
			if (gameMode == 1) {
			}
			int textX = 10;
			if (viewWidth <= 120) {
				textX = 4;
			}
			// 底栏显示光标下单位信息
			if (hoverUnit != null) {
				g.setFont(GameMenuPage.smallFont);
				g.setColor(0xffffff);
				GameMenuPage.statusIcons.drawFrame(g, textX - 5, textY - 4, (byte) 1);
				g.drawString(hoverUnit.title, textX + 13, textY - 6, 0);
				GameMenuPage.statusIcons.drawFrame(g, boxX / 2 - 3 + 5, textY - 4, (byte) 3);
				// hp is shown times 10, so 100 hp reads 1000.
				g.drawString("" + hoverUnit.hp * 10, boxX / 2 + 17 + 3, textY - 6, 0);
				if (hoverUnit.flagged) {
					GameMenuPage.statusIcons.drawFrame(g, boxX / 2 - 3 + 55 + 3, textY - 6, (byte) 10);
				}
			}
			g.setClip(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
			if (pad > 0) {
				drawBox(canvasGraphics, boxX, boxY, boxSize, bottomBarHeight, 0, 10053171);
			}
			int tileX = boxX + pad;
			int tileY = boxY + pad;
			if (tileMap[cursorCol][cursorRow] < 37) {
				mapSprite.drawRegions(g, tileX, tileY, tileMap[cursorCol][cursorRow]);
			} else {
				mapSprite.drawRegions(g, tileX, tileY, tileVariantFor(tileMap[cursorCol][cursorRow]));
			}
			g.setFont(GameMenuPage.smallFont);
			// The round banner shows while the gauge is out with showBanner set and no start text,
			// and on the opening frames while turnCounter is 2. On the sixth opening frame
			// turnCounter becomes 4, and the lord banner shows while idleCounter runs from 6 to 9.
			if (selectGauge > 0 && !showStartText && showBanner || turnCounter == 2) {
				if (turnCounter == 2) {
					idleCounter++;
					if (idleCounter > 5) {
						turnCounter += 2;
						showBanner = false;
					}
				}
				WarMapScreen.drawBox(canvasGraphics, 0, ScreenBase.screenHeight / 3 - 5,
						ScreenBase.screenWidth, ScreenBase.rowHeight + 8, false);
				g.setColor(0xffffff);
				g.drawString(replyOptions[0] + turnNumber + "    ", ScreenBase.screenWidth / 3,
						ScreenBase.screenHeight / 3, 0);
			}
			if (selectGauge > 0 && showStartText || idleCounter > 5 && idleCounter < 10) {
				idleCounter++;
				showBanner = false;
				WarMapScreen.drawBox(canvasGraphics, 0, ScreenBase.screenHeight / 3 - 5,
						ScreenBase.screenWidth, ScreenBase.rowHeight + 8, false);
				g.setColor(0xffffff);
				g.drawString(WarMapScreen.heroNames[WarMapScreen.lordHeroes[sideGroup[activeSide]]]
						+ "开始行动 ", ScreenBase.screenWidth / 6, ScreenBase.screenHeight / 3, 0);
			} else {
				showStartText = false;
			}
			// Shows terrainCost of the cursor's terrain after a dot, at the tile box's lower
			// right.
			GameCanvas.drawAlignedText(g, "." + terrainCost[terrainAt(cursorCol, cursorRow)],
					tileX + 24, tileY + 24, 0, 40);
			if (pad == 0) {
				g.setColor(0);
				g.drawRect(tileX, tileY, 24, 24);
			}
			// Targets in actionState 4 get no comparison panel; beginAttack handles them without a
			// fight.
			if (battleMode == 3 && actionTargets[actionIndex].actionState != 4) {
				int panelY = 0;
				// The comparison panel moves to the bottom while the cursor is in the upper half.
				// With viewHeight 208, rows 0 to 3 put it at y 186.
				if (cursorRow * 24 <= viewHeight / 2 - 24) {
					panelY = viewHeight - bottomBarY + 2;
				}
				drawBattleSplit(g, selectedUnit, actionTargets[actionIndex], panelY);
			}
		}
		// With step 0, direction 0 covers nothing and direction 1 covers the whole screen. Once
		// only endFadeDone is set, the screen stays black.
		if (endFadeOn || endFadeDone) {
			drawFadeBars(g, 0, 0, 16, endFadeOn ? 0 : 1, 0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
		}
	}

	public final int countUnits(int typeId, int state, byte side) {
		int count = 0;
		int size = allUnits.size();
		for (int i = 0; i < size; i++) {
			Unit u = (Unit) allUnits.elementAt(i);
			// Same filter as collectUnits, but counted instead of collected.
			if (((typeId == -1) || (u.typeId == typeId))
					&& (((state == -1) && (u.actionState != 3)) || (state == u.actionState))
					&& ((side == -1) || (u.playerId == side)))
				count++;
		}
		return count;
	}

	// 是否能接受用户操作
	public final boolean canAct() {
		// Also false while another screen is current, as after tick hands control to the map
		// screen.
		return canTakeInput && ScreenBase.gameUtil.currentScreen == this;
	}

	// AI行动状态机
	public final void handleIdle() {
		// State 4 runs after the walk. With no target, the unit captures a castle (variant of its
		// side's castle), repairs a terrain 8 site (tileOffset), or simply stops, and its turn
		// ends. With a target, the range and cursor are shown and state 5 acts 500 ms later.
		if (aiState == 4) {
			if (moveTargetUnit == null && moveTargetSpell == null) {
				if (canCapture(selectedUnit.tileX, selectedUnit.tileY, selectedUnit)) {
					int i1 = findSlot(selectedUnit.tileX, selectedUnit.tileY);
					// When the unit stands on a slot other than the one it reserved, the two
					// reservations are swapped so it holds the tile it is on.
					if (targetSlot != -1 && targetSlot != i1) {
						unitAtTile[targetSlot] = unitAtTile[i1];
						unitAtTile[i1] = selectedUnit;
					}
					setTileVariant(selectedUnit.tileX, selectedUnit.tileY,
							castleTileOwner[selectedUnit.playerId]);
					battleMode = 1;
					phaseStartTime = nowTime;
				} else if (canCaptureAt(selectedUnit.tileX, selectedUnit.tileY, selectedUnit)) {
					int i1 = findSlot(selectedUnit.tileX, selectedUnit.tileY);
					if (targetSlot != -1 && targetSlot != i1) {
						unitAtTile[targetSlot] = unitAtTile[i1];
						unitAtTile[i1] = selectedUnit;
					}
					setTile((byte) tileOffset, selectedUnit.tileX, selectedUnit.tileY);
					battleMode = 0;
					phaseStartTime = nowTime;
				} else {
					battleMode = 0;
				}
				selectedUnit.finishTurn();
				selectedUnit = null;
				aiState = 0;
			} else {
				aiState = 5;
				selectedUnit.markThreatRange(moveMap, selectedUnit.tileX, selectedUnit.tileY);
				cursorHidden = true;
				selectionLocked = true;
				stateStartTime = nowTime;
				if (moveTargetUnit != null) {
					cursorSprite.initSequence((byte) 1);
					centerCursorOn(moveTargetUnit.tileX, moveTargetUnit.tileY);
				} else if (moveTargetSpell != null) {
					centerCursorOn(moveTargetSpell.tileX, moveTargetSpell.tileY);
				}
			}
			showCursor = true;
			return;
		}
		if (aiState == 5) {
			// After 500 ms (10 ticks) the attack or ability-32 action runs, and the highlighted
			// range is dropped.
			if (nowTime - stateStartTime >= 500L) {
				if (moveTargetUnit != null) {
					beginAttack(selectedUnit, moveTargetUnit);
				} else if (moveTargetSpell != null) {
					spawnSparks(moveTargetSpell, activeSide);
					moveTargetSpell = null;
					aiState = 7;
					selectedUnit.finishTurn();
				}
				selectionLocked = false;
				cursorHidden = false;
			}
			return;
		}

		if (aiState == 7) {
			// Waits while deadUnit, set by spawnSparks, is not null.
			if (deadUnit == null) {
				aiState = 0;
				battleMode = 0;
			}
			return;
		}
		// 等待动画
		if (aiState == 6) {
			if (nowTime - stateStartTime >= 1000L) {
				moveTargetUnit = null;
				aiState = 0;
				battleMode = 0;
			}
			return;
		}

		// State 2 is the walk. tick calls onUnitSelected when it ends, which moves to state 4.
		if (aiState == 2)
			return;

		if (aiState == 3) {
			// Shows the move at human pace: wait until the view rests on the unit, then 100 ms,
			// show the range (battleMode 7) for 200 ms, show the path for 200 ms, then walk.
			if (aiSubState == 0) {
				if (isAtView(selectedUnit.posX + 12, selectedUnit.posY + 12)) {
					aiSubState = 1;
					stateStartTime = nowTime;
				}
			} else if (aiSubState == 1) {
				if (nowTime - stateStartTime >= 100L) {
					selectionLocked = true;
					cursorHidden = false;
					aiSubState = 2;
					battleMode = 7;
					stateStartTime = nowTime;
				}
			} else if (aiSubState == 2) {
				if (nowTime - stateStartTime >= 200L) {
					cursorCol = cursorTileX;
					cursorRow = cursorTileY;
					cursorSprite.setPosition(cursorTileX * 24, cursorTileY * 24);
					movePath = selectedUnit.buildPath(selectedUnit.tileX,
							selectedUnit.tileY, cursorCol, cursorRow);
					aiSubState = 3;
					stateStartTime = nowTime;
				}
			} else if (aiSubState == 3 && nowTime - stateStartTime >= 200L) {
				movePath = null;
				selectedUnit.moveTo(cursorTileX, cursorTileY, true);
				aiState = 2;
				aiSubState = 0;
				battleMode = 9;
			}
			return;
		}
		// Once every listed unit has acted, the side's turn ends through startSelecting.
		if (unitOrderList.size() == 0) {
			Unit unitAttack = null;
			int fishnum = 0;
			int minUnit = 6666;
			int byteX = 0;
			int byteY = 0;
			for (int i = 0; i < startPositions.length; i++) {
				byte x = startPositions[i][0];
				byte y = startPositions[i][1];
				if (terrainAt(x, y) == 9 && belongsToSide(x, y, activeSide)) {
					if (fishnum == 0) {
						byteX = x;
						byteY = y;
					}
					fishnum++;
					int threats = 0;
					for (int k = allUnits.size() - 1; k >= 0; k--) {
						Unit unit1 = (Unit) allUnits.elementAt(k);
						if (sideFacing[unit1.playerId] != sideFacing[activeSide]
								&& unit1.hasAbility((short) 16)) {
							int temp;
							if ((temp = Math.abs(unit1.tileX - x) + Math.abs(unit1.tileY - y)) < minUnit) {
								minUnit = temp;
								byteX = x;
								byteY = y;
							}
							threats++;
						}
					}
					if (threats == 0) {
						for (int j = 0; j < startPositions.length; j++) {
							byte cx = startPositions[j][0];
							byte cy = startPositions[j][1];
							int temp;
							if (terrainAt(cx, cy) == 9
									&& !belongsToSide(cx, cy, activeSide)
									&& (temp = Math.abs(cx - x) + Math.abs(cy - y)) < minUnit) {
								minUnit = temp;
								byteX = x;
								byteY = y;
							}
						}
					}
				}
			}

			if (unitAttack != null) {
				selectUnit(unitAttack);
				return;
			}
			enemyCandidates = null;
			unitOrderList = null;
			startSelecting();
			return;
		}

		Unit unit;
		// lockedUnit is read before selectUnit and checked after it. A unit leaves the list only
		// when its plan was not blocked, so a blocked unit stays listed while the blocking unit is
		// planned next.
		if ((unit = lockedUnit) == null) {
			unit = (Unit) unitOrderList.elementAt(0);
		}
		selectUnit(unit);
		if (lockedUnit == null) {
			unitOrderList.removeElement(unit);
		}
	}

	public final boolean canCaptureAt(int i, int j, Unit unit) {
		// i and j are ignored; the unit's own tile is checked. It needs ability 8 and a terrain 8
		// cell whose code is below tileOffset, so it is not yet an owned variant.
		return unit.hasAbility((short) 8)
				&& terrainAt(unit.tileX, unit.tileY) == 8
				&& tileMap[unit.tileX][unit.tileY] < tileOffset;
	}

	public final int findSlot(int i, int j) {
		// Linear search of the start rows. -1 means the cell is not a slot.
		for (int k = 0; k < startPositions.length; k++)
			if (startPositions[k][0] == i && startPositions[k][1] == j)
				return k;

		return -1;
	}

	/**
	 * An actionState 4 target is not fought: it goes through the dyingUnit steps and the action ends.
	 * Otherwise, while duelScene is false, the quick exchange of battleMode 6 runs. The duel
	 * scene needs duelScene set and a target with abilities.
	 */
	public final void beginAttack(Unit u, Unit u2) {
		if (u2.actionState == 4) {
			dyingUnit = u2;
			spawnEffect(redSparkSprite, dyingUnit.posX, dyingUnit.posY, 0, 0, 1, 50);
			dyingTimer = 6;
			selectedUnit.finishTurn();
			battleMode = 0;
			resetSelection();
			cursorSprite.initSequence((byte) 0);
			// A computer side then waits 1 s in state 6 before planning its next unit.
			if (sideAi[activeSide] == 0) {
				stateStartTime = nowTime;
				aiState = 6;
				return;
			}
		} else {
			if (duelScene && u2.abilities.length > 0) {
				transitionActive = true;
				transitionStep = 0;
			} else {
				battleMode = 6;
				attackStep = 0;
				cursorSprite.initSequence((byte) 0);
			}
			attackerUnit = u;
			defenderUnit = u2;
		}
	}

	public final void resetSelection() {
		actionIndex = 0;
		selectedUnit = null;
		// An empty array rather than null, so later length checks stay valid.
		actionTargets = new Unit[0];
		fillMap(moveMap, 0);
		selectionLocked = false;
		cursorHidden = false;
	}

	/**
	 * Writes only the first mapCols by mapRows cells, so any array at least that size works.
	 */
	public final void fillMap(byte[][] bufs, int val) {
		for (int x = 0; x < mapCols; x++) {
			for (int y = 0; y < mapRows; y++) {
				bufs[x][y] = (byte) val;
			}
		}
	}

	/**
	 * Four sparks start 8 px off the unit's corners and move toward it. deadUnit and raiseKind
	 * record the target and the acting side, and deathTime records when.
	 */
	public final void spawnSparks(Unit u, byte b) {
		deadUnit = u;
		raiseKind = b;
		spawnEffect(sparkEffectSprite, u.posX - 8, u.posY - 8, 1, 1, 3, 50);
		spawnEffect(sparkEffectSprite, u.posX + 8, u.posY - 8, -1, 1, 3, 50);
		spawnEffect(sparkEffectSprite, u.posX - 8, u.posY + 8, 1, -1, 3, 50);
		spawnEffect(sparkEffectSprite, u.posX + 8, u.posY + 8, -1, -1, 3, 50);
		deathTime = nowTime;
	}

	public final boolean isAtView(int i, int j) {
		// True only when the view already sits where clamping would put it for that pixel, so edge
		// cells count as reached.
		return viewX == clampViewX(i) && viewY == clampViewY(j);
	}

	// AI为单位选择目标与移动位置
	public final void selectUnit(Unit u) {
		selectedUnit = u;
		showCursor = true;
		// moveMap is rebuilt for this unit. The cell search at the end only tries cells marked
		// above 0.
		fillMap(moveMap, 0);
		selectedUnit.markReachable(moveMap);
		selectionLocked = false;
		enemyCandidates = collectUnits(0, -1, activeSide);
		int i = 0;
		// Rows come first for unit targets (enemyCandidates, then sideUnits), then one per
		// startPositions slot. i counts rows across both loops.
		scoreTable = new int[sideUnits.length + enemyCandidates.length + startPositions.length][5];
		maxScore = 0;
		int maxDistance = 10000;
		targetX = -1;
		targetY = -1;
		bestOutcomeSlot = -1;
		targetSlot = -1;
		for (int j = 0; j < enemyCandidates.length + sideUnits.length; j++) {
			Unit u2 = null;
			if (j >= enemyCandidates.length) {
				// A leader in actionState 3 is skipped. A leader of another team scores twice its
				// threat when this side's leader is gone, or late in the battle (turnsTaken 15 or
				// more) when it has fewer than 4 units and this side has at least 8. Other foreign
				// leaders are skipped.
				if ((u2 = sideUnits[j - enemyCandidates.length]) != null) {
					if (u2.actionState == 3) {
						u2 = null;
					} else if (sideFacing[u2.playerId] != sideFacing[activeSide]
							&& sideUnits[activeSide] == null) {
						scoreTable[i][2] += u2.threatAt(u2.tileX, u2.tileY, null) * 2;
					} else if (turnsTaken >= 15
							&& sideFacing[u2.playerId] != sideFacing[activeSide]
							&& countUnits(-1, -1, u2.playerId) < 4
							&& countUnits(-1, -1, activeSide) >= 8) {
						scoreTable[i][2] += u2.threatAt(u2.tileX, u2.tileY, null) * 2;
					} else if (u2.playerId != activeSide) {
						u2 = null;
					}
				}
			} else if (sideUnits[activeSide] != null) {
				u2 = enemyCandidates[j];
			}
			if (u2 != null) {
				scoreTable[i][0] = u2.tileX;
				scoreTable[i][1] = u2.tileY;
				// An own unit scores the summed threatAt of the units that findTargetsInRange
				// returns around it, skipping those with actionState 4.
				if (u2.playerId == activeSide) {
					Unit[] a = u2.findTargets(u2.tileX, u2.tileY, 1, 5, (byte) 0);
					for (int k = 0; k < a.length; k++) {
						if (a[k].actionState != 4) {
							scoreTable[i][2] += a[k].threatAt(a[k].tileX, a[k].tileY, u2);
						}
					}
				}
				// A positive row gets a penalty of its threat plus scoreBonus. maxDistance keeps
				// the smallest distance seen, used later to scale the scores.
				if (scoreTable[i][2] > 0) {
					scoreTable[i][4] += u2.threatAt(u2.tileX, u2.tileY, null);
					scoreTable[i][4] += u2.scoreBonus;
					if (scoreTable[i][2] > maxScore) {
						maxScore = scoreTable[i][2];
					}
					scoreTable[i][3] = Math.abs(u2.tileX - selectedUnit.tileX)
							+ Math.abs(u2.tileY - selectedUnit.tileY);
					if (scoreTable[i][3] < 1) {
						scoreTable[i][3] = 1;
					}
					if (scoreTable[i][3] < maxDistance) {
						maxDistance = scoreTable[i][3];
					}
				} else {
					scoreTable[i][2] = -6666;
				}
			} else {
				scoreTable[i][2] = -6666;
			}
			i++;
		}

		int nearestCastleDist = 666;
		int c = 666;
		int pendingCaptureTarget = -1;
		int movedCastle = -1;
		// A slot is scored when it is this side's castle or already reserved. The score sums the
		// threat of nearby units, and only units able to take that terrain count for an own
		// castle.
		for (int j = 0; j < startPositions.length; j++) {
			byte x = startPositions[j][0];
			byte y = startPositions[j][1];
			byte byte2 = terrainAt(x, y);
			boolean flag = isCastleOf(x, y, selectedUnit.playerId);
			scoreTable[i][2] = -6666;
			if (flag || unitAtTile[j] != null) {
				Unit aU[] = selectedUnit.findTargets(x, y, 1, 5, (byte) 0);
				scoreTable[i][0] = x;
				scoreTable[i][1] = y;
				scoreTable[i][2] = 0;
				for (int k2 = 0; k2 < aU.length; k2++) {
					if (aU[k2].actionState != 4) {
						if (unitAtTile[j] != null && !flag) {
							scoreTable[i][2] += aU[k2].threatAt(aU[k2].tileX, aU[k2].tileY, null);
						} else if (byte2 == 8 && aU[k2].hasAbility((short) 8)
								|| byte2 == 9 && aU[k2].hasAbility((short) 16)) {
							scoreTable[i][2] += aU[k2].threatAt(aU[k2].tileX, aU[k2].tileY, null);
						}
					}
				}

				// A reserved foreign slot with no threat nearby still gets 100, with a 2000
				// penalty. Other empty scores are skipped.
				if (scoreTable[i][2] == 0) {
					if (unitAtTile[j] != null && !flag) {
						scoreTable[i][2] = 100;
						scoreTable[i][4] += 2000;
					} else {
						scoreTable[i][2] = -6666;
					}
				}
				if (scoreTable[i][2] != -6666) {
					scoreTable[i][4] += unitAttackPower[j];
					if (scoreTable[i][2] > maxScore) {
						maxScore = scoreTable[i][2];
					}
					scoreTable[i][3] = Math.abs(x - selectedUnit.tileX)
							+ Math.abs(y - selectedUnit.tileY);
					if (scoreTable[i][3] < 1) {
						scoreTable[i][3] = 1;
					}
					if (scoreTable[i][3] < maxDistance) {
						maxDistance = scoreTable[i][3];
					}
				}
			}
			// Also tracks movedCastle and c: the nearest cell held by the unit's team that is
			// empty or holds an own unit. It also tracks pendingCaptureTarget: the nearest free
			// slot this unit can take, which becomes movedCastle when it is closer, reachable and
			// empty or own-held.
			if (belongsToSide(x, y, sideFacing[selectedUnit.playerId])) {
				Unit unit;
				int d;
				if (((unit = findUnit(x, y, (byte) 0, (byte) -1)) == null
						|| unit.playerId == selectedUnit.playerId)
						&& (d = Math.abs(x - selectedUnit.tileX) + Math.abs(y - selectedUnit.tileY)) < c) {
					movedCastle = j;
					c = d;
				}
			} else if ((unitAtTile[j] == null || unitAtTile[j] == selectedUnit)
					&& (byte2 == 8 && selectedUnit.hasAbility((short) 8)
							|| byte2 == 9 && selectedUnit.hasAbility((short) 16))) {
				int temp;
				if ((temp = Math.abs(x - selectedUnit.tileX) + Math.abs(y - selectedUnit.tileY)) < nearestCastleDist) {
					pendingCaptureTarget = j;
					nearestCastleDist = temp;
				}
				Unit occupant = findUnit(x, y, (byte) 0, (byte) -1);
				if (temp < c && moveMap[x][y] > 0
						&& (occupant == null || occupant.playerId == selectedUnit.playerId)) {
					movedCastle = j;
					c = temp;
				}
			}
			i++;
		}

		// Goal order: a unit under 50 hp heads for movedCastle. Otherwise a unit with ability 8 or
		// 16 heads for the nearest capture slot while its leader lives. Otherwise the best scored
		// row wins. Each choice floods attackHeat from the goal.
		if (selectedUnit.hp < 50 && movedCastle != -1) {
			if (movedCastle == pendingCaptureTarget) {
				targetSlot = pendingCaptureTarget;
			}
			unitAtTile[movedCastle] = selectedUnit;
			targetX = startPositions[movedCastle][0];
			targetY = startPositions[movedCastle][1];
			fillMap(attackHeat, 0);
			Unit.floodFill(attackHeat, targetX, targetY, 10, -1,
					selectedUnit.typeId, activeSide, false);
		} else if (sideUnits[activeSide] != null
				&& pendingCaptureTarget != -1
				&& (selectedUnit.hasAbility((short) 8) || selectedUnit.hasAbility((short) 16))) {
			targetSlot = pendingCaptureTarget;
			unitAtTile[pendingCaptureTarget] = selectedUnit;
			targetX = startPositions[pendingCaptureTarget][0];
			targetY = startPositions[pendingCaptureTarget][1];
			fillMap(attackHeat, 0);
			Unit.floodFill(attackHeat, targetX, targetY, 10, -1,
					selectedUnit.typeId, activeSide, false);
		} else {
			int best = -1;
			int b = -6666;
			for (int i2 = 0; i2 < i; i2++) {
				if (scoreTable[i2][2] > -6666) {
					if (scoreTable[i2][2] > 0) {
						// Positive scores are scaled by the smallest distance over this row's
						// distance, then the penalty is taken off. For example, 300 at distance 4
						// with the nearest at 2 becomes 150.
						scoreTable[i2][2] = scoreTable[i2][2] * maxDistance / scoreTable[i2][3];
					}
					scoreTable[i2][2] -= scoreTable[i2][4];
					if (scoreTable[i2][2] > b) {
						b = scoreTable[i2][2];
						best = i2;
					}
				}
			}

			// The chosen goal's scoreBonus or slot power grows by this unit's threat, so units
			// planned later this turn see a larger penalty there.
			if (best != -1) {
				int j3 = selectedUnit.threatAt(selectedUnit.tileX, selectedUnit.tileY, null);
				if (best < enemyCandidates.length) {
					enemyCandidates[best].scoreBonus += j3;
				} else if (best < sideUnits.length + enemyCandidates.length) {
					sideUnits[best - enemyCandidates.length].scoreBonus += j3;
				} else {
					bestOutcomeSlot = best - sideUnits.length - enemyCandidates.length;
					unitAttackPower[bestOutcomeSlot] += j3;
				}
				targetX = scoreTable[best][0];
				targetY = scoreTable[best][1];
				fillMap(attackHeat, 0);
				Unit.floodFill(attackHeat, targetX, targetY, 10, -1,
						selectedUnit.typeId, activeSide, false);
			}
		}
		// Tries each reachable cell that is empty, holds this unit, or, when nothing is locked,
		// holds a ready own unit. Each cell is scored for an attack from there, an ability-32
		// action, and simply standing. The strictly highest score wins, so ties keep the first
		// cell found column by column.
		int d2 = -10000;
		int j3 = moveMap.length;
		for (int x = 0; x < j3; x++) {
			int k3 = moveMap[x].length;
			for (int y = 0; y < k3; y++) {
				Unit unit2;
				if (moveMap[x][y] > 0
						&& ((unit2 = findUnit(x, y, (byte) 0, (byte) -1)) == null
								|| unit2 == selectedUnit
								|| lockedUnit == null && unit2.playerId == selectedUnit.playerId && unit2.actionState == 0)) {
					// Units with ability 512 score attacks only from the cell they occupy.
					if (!selectedUnit.hasAbility((short) 512) || unit2 == selectedUnit) {
						Unit aU[] = selectedUnit.findTargets(x, y, (byte) 0);
						for (int k2 = 0; k2 < aU.length; k2++) {
							int d3;
							if ((d3 = scoreMoveValue(selectedUnit, x, y, aU[k2], null)) > d2) {
								moveTargetSpell = null;
								moveTargetUnit = aU[k2];
								d2 = d3;
								cursorTileX = x;
								cursorTileY = y;
							}
						}
					}
					if (selectedUnit.hasAbility((short) 32)) {
						actionTargets = selectedUnit.findTargets(x, y, (byte) 1);
						for (int k2 = 0; k2 < actionTargets.length; k2++) {
							int d4;
							if ((d4 = scoreMoveValue(selectedUnit, x, y, null, actionTargets[k2])) > d2) {
								moveTargetUnit = null;
								moveTargetSpell = actionTargets[k2];
								d2 = d4;
								cursorTileX = x;
								cursorTileY = y;
							}
						}
					}
					int d5;
					if ((d5 = scoreMoveValue(selectedUnit, x, y, null, null)) > d2) {
						moveTargetUnit = null;
						moveTargetSpell = null;
						d2 = d5;
						cursorTileX = x;
						cursorTileY = y;
					}
				}
			}
		}

		if (targetSlot != -1) {
			// Records, for the capture slot, 10 minus attackHeat at the chosen cell.
			unitAttackCounts[targetSlot] = (byte) (10 - attackHeat[cursorTileX][cursorTileY]);
		}
		lockedUnit = null;
		Unit aiTarget;
		// When the best cell holds another unit, that unit is locked and aiState returns to 0 so
		// handleIdle plans it next. Otherwise the camera follows this unit and state 3 shows and
		// makes the move.
		if ((aiTarget = findUnit(cursorTileX, cursorTileY, (byte) 0, (byte) -1)) != null
				&& aiTarget != selectedUnit) {
			lockedUnit = aiTarget;
			aiState = 0;
			return;
		}
		centerCursorOn(selectedUnit.tileX, selectedUnit.tileY);
		focusUnit = selectedUnit;
		aiState = 3;
	}

	// 评估单位移动到(x, y)的得分
	public final int scoreMoveValue(Unit unit, int x, int y, Unit unit2, Unit u2) {
		try {
			int i = 0;
			// Goal terms apply only while a slot is targeted and the side's leader lives. Inside
			// the heat area a cell earns 100 plus 10 per heat point. Outside it, the cell earns
			// 100 times the cells gained toward the goal over moveRange - 1 (4 gained with range 5
			// gives 100), plus 20 on low-defence terrain.
			if (targetSlot != -1 && sideUnits[unit.playerId] != null) {
				if (targetX != -1) {
					if (attackHeat[x][y] > 0) {
						i = 0 + (100 + 100 * attackHeat[x][y] / 10);
					} else {
						i = 0 + 100
								* (Math.abs(targetX - unit.tileX) + Math.abs(targetY - unit.tileY)
										- (Math.abs(targetX - x) + Math.abs(targetY - y)))
								/ (Unit.moveRanges[unit.typeId] - 1);
						if (terrainDefense[terrainAt(x, y)] <= 1) {
							i += 20;
						}
					}
				}

				// With no attack target, a foreign castle is worth 300 to ability 16 units, and a
				// terrain 8 or code 27 cell 200 to ability 8 units.
				if (unit2 == null && !belongsToSide(x, y, sideFacing[unit.playerId])) {
					if (unit.hasAbility((short) 16) && terrainAt(x, y) == 9) {
						i += 300;
					} else if (unit.hasAbility((short) 8)
							&& (terrainAt(x, y) == 8 || tileMap[x][y] == 27)) {
						i += 200;
					}
				}
			}

			// Type bonuses: typeId 2 gains 25 on terrain 5, typeId 3 gains 100 with an ability-32
			// target, and typeId 4 gains 25 for each unit findTargets returns at range 1 to 2 when
			// it has one.
			switch (unit.typeId) {
			case 2:
				if (terrainAt(x, y) == 5) {
					i += 25;
				}
				break;
			case 3:
				if (u2 != null) {
					i += 100;
				}
				break;
			case 4: {
				Unit aU[] = unit.findTargets(x, y, 1, 2, (byte) 2);
				if (u2 != null) {
					i += 25 * aU.length;
				}
				break;
			}
			default:
				break;
			}

			if (unit2 != null) {
				// A target in actionState 4 on an unreserved slot tile adds half the threat. Other
				// targets add twice the threat when no counter can come, or 1.5 times it minus the
				// counter's threat. TypeId 9 targets add 25 and typeId 11 targets add 100.
				if (unit2.actionState == 4) {
					int byte0 = tileIndex(unit2.tileX, unit2.tileY);
					int j = findSlot(unit2.tileX, unit2.tileY);
					if (byte0 != 0 && j != -1 && unitAtTile[j] == null) {
						i += unit.threatAt(x, y, unit2) / 2;
					}
				} else {
					if (!unit2.canAttackAt(unit, x, y)) {
						i += unit.threatAt(x, y, unit2) * 2;
					} else {
						i += unit.threatAt(x, y, unit2) * 3 / 2 - unit2.threatAt(x, y, unit);
					}
					if (unit2.typeId == 9) {
						i += 25;
					} else if (unit2.typeId == 11) {
						i += 100;
					}
				}
			}

			int score = i + terrainCost[terrainAt(x, y)];
			// On a cell held by its team, a hurt unit adds its missing hp: at 60 hp that is 40.
			if (unit.hp < 100 && belongsToSide(x, y, sideFacing[unit.playerId])) {
				score += 100 - unit.hp;
			}

			int slot = tileIndex(x, y);
			lastTerrainIndex = slot;
			// Heat is capped at k = 10 - moveRange/2. With range 6, k is 7, so heat 9 counts as 7
			// and adds 50 + 100. Outside the heat, half the goal-distance term is used.
			if (attackHeat[x][y] > 0) {
				int j = attackHeat[x][y];
				int k = 10 - Unit.moveRanges[unit.typeId] / 2;
				if (j > k) {
					j = k;
				}
				score += 50 + 100 * j / k;
			} else if (targetX != -1) {
				score += 50
						* (Math.abs(targetX - unit.tileX) + Math.abs(targetY - unit.tileY)
								- (Math.abs(targetX - x) + Math.abs(targetY - y)))
						/ (Unit.moveRanges[unit.typeId] - 1);
			}

			// A cell whose tile index is 2 always scores 0.
			if (slot == 2) {
				return 0;
			}

			Unit unit1;
			// A cell reserved by another ready unit whose unitAttackCounts is below that unit's
			// move range loses 200.
			if (slot != -1
					&& (unit1 = unitAtTile[slot]) != null
					&& unit1 != unit && unit1.actionState == 0
					&& unitAttackCounts[slot] < Unit.moveRanges[unit1.typeId]) {
				score -= 200;
			}

			// Adds 20 per cell moved over moveRange - 1: moving 4 cells with range 5 adds 20.
			return score + 20 * (Math.abs(x - unit.tileX) + Math.abs(y - unit.tileY))
					/ (Unit.moveRanges[unit.typeId] - 1);
		} catch (Exception ex) {
			System.out.println("  " + lastTerrainIndex + "  : " + unitAtTile.length);
			ex.printStackTrace();
			System.out.println("m_i_cIIcc");
			// Any failure scores the cell 0, which can still win against negative scores.
			return 0;
		}
	}

	/**
	 * Starts the battleMode 4 gauge that tick grows until nextTurn runs. turnCounter starts at 2,
	 * so showBanner is set on the second call and every second one after.
	 */
	public final void startSelecting() {
		gaugeStep = 0;
		selectGauge = 0;
		battleMode = 4;
		phaseStartTime = nowTime;
		turnCounter++;
		if (turnCounter % 2 == 0) {
			showBanner = true;
		}
	}

	/**
	 * Saves this side's cursor and moves to the next side. It recurses past sides with sideAi 2
	 * and past sides with no ready unit and no castle cell. Units with negative hp are removed.
	 * Every other unit, whatever its side, becomes ready (actionState 0), and scoreBonus and
	 * unitAttackPower start again from 0.
	 */
	public final void nextTurn() {
		sideCursor[activeSide][0] = (byte) cursorCol;
		sideCursor[activeSide][1] = (byte) cursorRow;
		turnsTaken++;
		// Wraps around: with 2 sides, side 1 passes to 0.
		activeSide = (byte) ((activeSide + 1) % sideCount);
		showStartText = true;
		if (sideAi[activeSide] == 2) {
			nextTurn();
			return;
		}
		for (int i = allUnits.size() - 1; i >= 0; i--) {
			Unit unit;
			if ((unit = (Unit) allUnits.elementAt(i)).hp < 0) {
				unit.remove();
			} else {
				unit.actionState = 0;
				// Status 1 is cleared when burnTurn equals the new side. Status 2 is cleared on
				// the new side's own units.
				if ((unit.statusFlags & 0x1) != 0 && unit.burnTurn == activeSide) {
					unit.removeStatus((byte) 1);
				}
				if (unit.playerId == activeSide) {
					unit.removeStatus((byte) 2);
				}
				unit.scoreBonus = 0;
			}
		}

		for (int x = 0; x < tileMap.length; x++) {
			for (int y = 0; y < tileMap[x].length; y++) {
				if (!isCastleOf(x, y, activeSide)) {
				}
			}
		}

		for (int i = 0; i < startPositions.length; i++) {
			unitAttackPower[i] = 0;
		}

		// Human-controlled sides (sideAi 1) get back the cursor they left.
		if (sideAi[activeSide] == 1) {
			centerCursorOn(sideCursor[activeSide][0], sideCursor[activeSide][1]);
		}

		mapDirty = true;
		if (sideAi[activeSide] == 0) {
			computeUnitOrder();
		} else {
			Unit.moveStep = Unit.DEFAULT_MOVE_STEP;
		}
		// A side with no ready units and no castle cells is passed over at once.
		if (countUnits(-1, 0, activeSide) <= 0 && countCastleCells(activeSide) == 0) {
			nextTurn();
		}
	}

	/**
	 * The argument is compared against sideFacing, so this counts castles held by team i.
	 */
	public final int countCastleCells(int i) {
		int j = 0;
		for (int k = 0; k < castleCount; k++)
			if (belongsToSide(castlePositions[k][0], castlePositions[k][1], i))
				j++;

		return j;
	}

	/**
	 * Runs when a walk ends. Sides with sideAi 1 get the post-move menu (battleMode 5); computer
	 * sides move to aiState 4.
	 */
	public final void onUnitSelected(Unit unit) {
		focusUnit = null;
		fillMap(moveMap, 0);
		selectionLocked = false;
		if (sideAi[activeSide] == 1) {
			minCameraStep = 1;
			showCursor = true;
			cursorSprite.initSequence((byte) 0);
			battleMode = 5;
			setMenu(buildMenu(unit, (byte) 0), unit);
			return;
		}
		if (sideAi[activeSide] == 0) {
			aiState = 4;
			battleMode = 0;
		}
	}

	/**
	 * Codes index actionNames. OCCUPY (1) appears when canCapture allows it. ATTACK (3) appears
	 * when the unit has abilities and a target in reach; typeId 7 gets it only in the first menu,
	 * where byte0 is 1. Then MOVE (5) for the first menu or END MOVE (6) after moving. A unit with
	 * a target gets {3, 5} first.
	 */
	public final byte[] buildMenu(Unit unit, byte byte0) {
		int k = 0;
		byte abyte0[] = new byte[actionNames.length];
		if (canCapture(unit.tileX, unit.tileY, unit))
			abyte0[k++] = 1;
		if ((byte0 == 1 || unit.typeId != 7)
				&& unit.abilities.length > 0
				&& unit.findTargets(unit.tileX, unit.tileY, (byte) 0).length > 0)
			abyte0[k++] = 3;
		if (byte0 == 1)
			abyte0[k++] = 5;
		else
			abyte0[k++] = 6;
		byte abyte1[] = new byte[k];
		System.arraycopy(abyte0, 0, abyte1, 0, k);
		if (unit.typeId == 3) {
			System.out.println("命令行提示：" + abyte1.length);
		}
		return abyte1;
	}

	public final boolean canCapture(int i, int j, Unit unit) {
		try {
			// True in two cases. One is an ability 8 unit on a terrain 8 owned-variant cell not
			// held by its team. The other is a flagged unit (the leaders created in loadLevel) on
			// a castle not held by its team.
			if (!unit.hasAbility((short) 8)
					|| terrainAt(unit.tileX, unit.tileY) != 8
					|| tileMap[unit.tileX][unit.tileY] < tileOffset
					|| belongsToSide(unit.tileX, unit.tileY, sideFacing[unit.playerId])) {
				if (unit.flagged) {
					if (terrainAt(unit.tileX, unit.tileY) == 9
							&& !belongsToSide(unit.tileX, unit.tileY, sideFacing[unit.playerId])) {
						return true;
					}
				}
			} else {
				return true;
			}
		} catch (Exception ex) {
			System.out.println("#######################?");
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Clears the selection and decides the outcome. A unit left at 0 hp becomes killedUnit for
	 * tick to remove, and surviving units may level up into deadUnits. The attacker's turn always
	 * ends.
	 */
	public final void finishCombat() {
		resetSelection();
		if (attackerUnit.hp <= 0) {
			killedUnit = attackerUnit;
		} else if (attackerUnit.tryLevelUp()) {
			deadUnits.addElement(attackerUnit);
		}
		// When both units fall, killedUnit ends as the defender, so only the defender goes through
		// the removal step in tick.
		if (defenderUnit.hp <= 0) {
			killedUnit = defenderUnit;
		} else {
			// An attacker with ability 128 gives a surviving defender status 1, with a spark.
			if (attackerUnit.hasAbility((short) 128)) {
				spawnEffect(sparkEffectSprite, defenderUnit.posX, defenderUnit.posY, 0, 0, 1, 50);
				defenderUnit.addStatus((byte) 1);
			}
			if (defenderUnit.tryLevelUp()) {
				deadUnits.addElement(defenderUnit);
			}
		}
		if (killedUnit != null) {
			System.out.println("有人死了  真背");
			centerCursorOn(killedUnit.tileX, killedUnit.tileY);
			spawnEffect(sparkEffectSprite, killedUnit.posX, killedUnit.posY, 0, 0, 1, 50);
		}
		lastDamageTime = nowTime;
		if (sideAi[activeSide] == 0) {
			stateStartTime = nowTime;
			aiState = 6;
		}
		cursorSprite.initSequence((byte) 0);
		battleMode = 0;
		attackerUnit.finishTurn();
		defenderUnit = null;
		attackerUnit = null;
	}

	public final void spawnHitEffects(Unit u) {
		// Smoke rises from the unit's foot, five sparks fan out with sideways speeds -2 to 2, and
		// a spark plays at the unit.
		int i = u.posY + 24;
		spawnEffect(smokeSprite, u.posX, i - smokeSprite.anchorY, 0, -2, 1, 100);
		for (int i2 = 0; i2 < 5; i2++) {
			spawnEffect(smokeSparkSprite, u.posX, i - smokeSparkSprite.anchorY, -2 + i2,
					GameCanvas.randomRange(-4, -1), 1, 50 + 50 * GameCanvas.randomBelow(4));
		}
		spawnEffect(sparkEffectSprite, u.posX, u.posY, 0, 0, 1, 100);
	}

	public final boolean isAtTile(int a, int b) {
		return isAtView(a * 24 + 12, b * 24 + 12);
	}

	public final void updateBattleAnim() {
		try {
			// Ends the shake, updates effects and both views, then steps through the duel. The
			// intro fade runs for 16 steps, then the left view starts. The right view plays only
			// if it counterattacked and still has troops. 300 ms after both finish, the duel is
			// torn down and the map takes over again.
			if (shaking && nowTime - shakeStart >= shakeLength) {
				shaking = false;
			}
			for (int i = 0; i < effects.size(); i++) {
				AnimatedSprite animatedsprite;
				(animatedsprite = (AnimatedSprite) effects.elementAt(i)).update();
			}

			for (int i = 0; i < effects.size(); i++) {
				AnimatedSprite animatedsprite;
				if (!(animatedsprite = (AnimatedSprite) effects.elementAt(i)).alive) {
					removeEffect(animatedsprite);
				}
			}

			leftBattleView.update();
			rightBattleView.update();
			if (transitionIn) {
				transitionStep++;
				if (transitionStep >= 16) {
					transitionIn = false;
					leftBattleView.start();
				}
				battleDirty = true;
				battleFinished = true;
			} else if (transitionDone) {
				if (nowTime - transitionStartTime >= 300L) {
					effects.removeAllElements();
					rightBattleView = null;
					leftBattleView = null;
					floatingTexts = new Vector();
					finishCombat();
					battlePhaseMode = 1;
				}
			} else if (leftBattleView.finished) {
				if (capturedOnSwap && rightBattleView.troops > 0) {
					if (!rightBattleView.started) {
						rightBattleView.start();
					}
					if (rightBattleView.finished) {
						transitionDone = true;
						transitionStartTime = nowTime;
					}
				} else {
					transitionDone = true;
					transitionStartTime = nowTime;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void startBattleSequence(Unit u, Unit u2) {
		try {
			// bottomY is the duel area's height below the top panel.
			System.gc();
			bottomY = viewHeight - bottomBarY;
			transitionIn = true;
			transitionStep = 0;
			transitionDone = false;
			attackerUnit = u;
			defenderUnit = u2;
			leftBattleView = new BattleView(this, u, null);
			rightBattleView = new BattleView(this, u2, leftBattleView);
			leftBattleView.opponent = rightBattleView;

			// Both blows are settled on the units before the duel is shown. The views are given
			// the resulting hp and healthBars.
			u.attackUnit(u2);
			if (u2.canAttackAt(u, u.tileX, u.tileY)) {
				u2.attackUnit(u);
				capturedOnSwap = true;
			} else {
				capturedOnSwap = false;
			}
			leftBattleView.troops = (byte) u.hp;
			leftBattleView.bars = (byte) u.healthBars();
			rightBattleView.troops = (byte) u2.hp;
			rightBattleView.bars = (byte) u2.healthBars();
			battlePhaseMode = 2;
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("i_a(h h1)_up");
		}
	}

	public final void setMenu(byte[] abyte0, Unit unit) {
		byte abyte1[] = abyte0;
		// A leading code 0 (BUY) is dropped. A menu of only BUY opens nothing.
		if (abyte0[0] == 0 && abyte0.length == 1) {
			return;
		}
		if (abyte0[0] == 0) {
			abyte1 = new byte[abyte0.length - 1];
			for (int i = 0; i < abyte0.length - 1; i++) {
				abyte1[i] = abyte0[i + 1];
			}
		}
		menuItems = new String[abyte1.length];
		menuLabels = new String[abyte1.length];
		for (int j = 0; j < abyte1.length; j++) {
			menuItems[j] = actionNames[abyte1[j]];
			menuLabels[j] = actionLabels[abyte1[j]];
		}

		menuOpen = true;
	}

	public final void onMenuAction(String s) {
		if (s.equals("MOVE")) {
			waitingForDelay = false;
			beginMove(selectedUnit);
		} else if (s.equals("ATTACK")) {
			fillMap(moveMap, 0);
			// savedBattleMode lets a cancel in tick return to the mode the menu came from.
			savedBattleMode = battleMode;
			battleMode = 3;
			mapDirty = true;
			actionTargets = selectedUnit.findTargets(selectedUnit.tileX, selectedUnit.tileY, (byte) 0);
			actionIndex = 0;
			selectionLocked = true;
			cursorHidden = true;
			selectedUnit.markThreatRange(moveMap, selectedUnit.tileX, selectedUnit.tileY);
			cursorSprite.initSequence((byte) 1);
			centerCursorOn(actionTargets[actionIndex].tileX, actionTargets[actionIndex].tileY);
			moveFinishing = true;
			attackInProgress = true;
		} else if (s.equals("END MOVE")) {
			battleMode = 0;
			selectedUnit.finishTurn();
			resetSelection();
		} else if (s.equals(replyOptions[0])) {
			replyMenuOpen = true;
			replyIsRetreat = false;
		} else if (s.equals(replyOptions[1])) {
			replyIsRetreat = true;
			replyMenuOpen = true;
		} else if (s.equals("REPAIR")) {
			// REPAIR passes tileOffset through setTile, and the unit's turn ends.
			setTile((byte) tileOffset, selectedUnit.tileX, selectedUnit.tileY);
			battleMode = 0;
			selectedUnit.finishTurn();
		} else if (s.equals("OCCUPY")) {
			if (canCapture(selectedUnit.tileX, selectedUnit.tileY, selectedUnit)) {
				setTileVariant(selectedUnit.tileX, selectedUnit.tileY,
						castleTileOwner[selectedUnit.playerId]);
				battleMode = 1;
				phaseStartTime = nowTime;
			}
			// The turn ends even when the capture is no longer possible.
			selectedUnit.finishTurn();
		} else if (s.equals("RAISE")) {
			battleMode = 2;
			actionTargets = selectedUnit.findTargets(selectedUnit.tileX, selectedUnit.tileY, (byte) 1);
			selectionLocked = true;
			cursorHidden = true;
			selectedUnit.markThreatRange(moveMap, selectedUnit.tileX, selectedUnit.tileY);
			moveFinishing = true;
		}
	}

	public final void beginMove(Unit u) {
		attackInProgress = true;
		// Cancelling the move is allowed only when waitingForDelay is false. Cursor sequence 2
		// marks destination choice.
		moveFinishing = !waitingForDelay;
		cursorMaxStep = 12;
		battleMode = 7;
		mapDirty = true;
		fillMap(moveMap, 0);
		// 可移动范围
		u.markReachable(moveMap);
		selectionLocked = true;
		cursorHidden = false;
		cursorSprite.initSequence((byte) 2);
	}

}
