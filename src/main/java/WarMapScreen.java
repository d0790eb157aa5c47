/*
 * Runs the campaign map of a turn-based strategy game: it loads heroes, cities and an optional
 * save, draws the map and its panels, and turns key presses into commands on cities and heroes.
 * tick() drives each frame. It waits on open messages, passes a pending battle to resolveBattle or
 * the battle screen and then to settleBattle, advances the month after a full round of groups, and
 * runs computer groups one city per frame through advanceGroup and runAiCity. Player commands step
 * through the panels in stateTable under handleStateKey and finish in executeCommand. All of them
 * share static tables and move three-byte hero records between four queues per city.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// ===================================================================
// 战役地图界面
// 负责：地图渲染、部队移动、城市内政、武将管理、AI 控制、回合推进等
// ===================================================================
public class WarMapScreen extends ScreenBase {

    /**
     * Starts at screenWidth whenever a panel opens. tick() pulls it left 40 px per frame until
     * drawPanelBackground snaps it to 5.
     */
    int panelX;                      // 面板推入动画的 x 坐标
    int tickCounter;
    short scrollOffset;
    /**
     * Set together with panelX = screenWidth when a panel opens. tick() then slides panelX left
     * each frame, and drawPanelBackground clears the flag once panelX reaches 5. The list panels
     * draw only their frame while panelX is still above 5, so their rows appear after the slide
     * ends.
     */
    boolean panelSliding;
    /**
     * Reset to 0 whenever groupIndex moves on. advanceGroup uses it as the index into the acting
     * group's cities.
     */
    byte cityCursor = 0;             // AI 本回合处理到的城市序号
    /**
     * While true, tick() returns at once. AI moves, battles and the popup timer all wait until
     * the player has paged to the end of pageLines.
     */
    boolean messageShowing = false;
    /**
     * Set when the AI loop hands over to the player's group and finds it without cities. Together
     * with unified, it makes closing the blocking message in keyPressed delete the save and reset
     * the game, instead of returning to the map.
     */
    boolean groupDefeated = false;
    /**
     * Set in tick() when the player's group owns 13 cities at the hand-over. showUnified is then
     * displayed, and closing that message ends the game through the same path as groupDefeated.
     */
    boolean unified = false;

    // Sound effect IDs
    public static final byte SFX_VICTORY = 11;
    public static final byte SFX_ALERT = 12;

    public static final int TURN_LIMIT = 151;

    public static final byte STATE_ZERO = 0;
    public static final byte STATE_ONE = 1;
    public static final byte STATE_TWO = 2;
    public static final byte SKILL_NONE = 3;
    public static final byte ARMY_MOVE = 4;
    public static final byte SKILL_DEF = 5;
    public static final byte SKILL_ATK = 6;
    public static final byte ARMY_ATTACK = 7;
    public static final byte ARMY_FIGHT = 8;
    public static final byte ARMY_SIEGE = 9;
    public static final byte ARMY_RETURN = 10;
    public static final byte RETURN_GROUP = 1;

    /**
     * Loading percentage. setProgress sets it to 10, 30, 50, 75 and 100 as initGame moves through
     * its steps.
     */
    public int progress;
    public byte progress_b = 0;

    /** 每页可显示的列表行数 */
    public byte menuRows = 4;
    /**
     * The running year. tick() adds one each time month passes 12.
     */
    public short year = 210;     // 当前年份
    /**
     * Runs from 1 to 12. tick() wraps it back to 1 and adds one to year when it passes 12;
     * saveGame and loadGame store and restore it with the year.
     */
    public byte month = 1;            // 当前月份
    /**
     * drawTopBar draws the date box and the city name box only while this is true and the group
     * select screen is not shown.
     */
    public boolean showInfoPanel = true;  // 是否显示顶部信息栏
    /**
     * Set by executeCommand once a command has produced its result, and cleared when the result or
     * the blocking message is paged away.
     */
    public boolean resultShown;
    /**
     * Guards settleBattle. tick() sets it false after handing a battle to resolveBattle or the
     * battle screen. Only while it is false does a battleResult other than -1 lead to
     * settleBattle, after which it is set true again. The first frame of a new battle therefore
     * always dispatches the battle before any settling.
     */
    public boolean battleFlag = true;

    public static final byte STATE_SELECT = 1;
    public static final byte STATE_MOVE = 0;
    public static final byte STATE_RECRUIT = 2;
    public static final byte STATE_ADJUST = 3;
    public static final byte STATE_FUND = 4;
    /**
     * The GROUP_ values match menuGroup in the command menu. paint compares menuGroup with
     * GROUP_INTERNAL to choose the prompt under the selected-heroes panel, which serves both the
     * move and war commands.
     */
    public static final byte GROUP_INTERNAL = 0;
    public static final byte GROUP_MILITARY = 1;
    public static final byte GROUP_STRATEGY = 2;

    /**
     * Picture drawn above the message text by drawMessage. Commands load one; tick() drops it when
     * the popup times out, and keyPressed drops it when the blocking message closes.
     */
    Image infoImage;        // 信息弹出框图片

    // 图标帧编号
    public static final byte ICON_MONEY = 0;
    public static final byte ICON_HEROES = 1;
    public static final byte ICON_DEVELOPMENT = 2;
    public static final byte ICON_SOLDIERS = 3;
    public static final byte ICON_CHECK = 4;
    public static final byte ICON_ARROW_RIGHT = 8;
    public static final byte ICON_ARROW_LEFT = 7;

    /**
     * One-line caption drawn in the message frame. runAiCity sets it for a beheading and
     * settleBattle for a captured city during AI turns; tick() clears it with the popup.
     */
    String statusText;
    public boolean showTitle = true;
    static boolean canvasReady = false;

    // 各军团君主的武将编号
    public static final byte[] lordHeroes = {0, 67, 36};

    /**
     * Indexed by a city's owner (its owning group), so it needs one entry per group slot.
     */
    public static final int[] cityColors = {200157, 14237008, 5184803};

    /**
     * Set when groupIndex wraps back to 0, either in the AI loop or when the player rests. tick()
     * consumes it only after any pending battle has been handled.
     */
    boolean turnPending = false;  // 一轮结束，下一帧推进月份
    public byte repaintCount = 2;
    /**
     * Static cursor shared by three screens: the group list (screenState 1), the pause list (4)
     * and the top command menu (3). Callers set it back to 0 when they switch screens, because a
     * leftover value would otherwise pre-select a row in the next list.
     */
    public static byte menuGroup = 0;
    /**
     * Row of the open top item's sub-menu. Together with menuGroup it picks the row of stateTable
     * that is walked, and the branch taken in executeCommand, checkCityEvent and
     * checkCommandAvailable.
     */
    public byte menuItem = 0;

    // 子菜单可用项数量
    private byte subMenuCount = 0;

    /**
     * The MENU_, CMD_, CAPTIVE_ and QUEUE_ constants give names to values the methods below write
     * as bare numbers. For example, queues[0] matches QUEUE_ACTIVE, queues[1] QUEUE_WORKED,
     * queues[2] QUEUE_FREE and queues[3] QUEUE_CAPTIVE.
     */
    private static final byte MENU_INTERNAL = 0;
    private static final byte MENU_MILITARY = 1;
    private static final byte MENU_STRATEGY = 2;
    private static final byte MENU_REST = 3;
    private static final byte CMD_MOVE = 0;
    private static final byte CMD_SEARCH = 1;
    private static final byte CMD_DEVELOP = 2;
    private static final byte CMD_WAR = 0;
    private static final byte CMD_CONSCRIPT = 1;
    private static final byte CMD_REORGANIZE = 2;
    private static final byte CMD_INTEL = 0;
    private static final byte CMD_CAPTIVE = 1;
    private static final byte CAPTIVE_RECRUIT = 0;
    private static final byte CAPTIVE_EXECUTE = 1;
    private static final byte QUEUE_ACTIVE = 0;
    private static final byte QUEUE_WORKED = 1;
    private static final byte QUEUE_FREE = 2;
    private static final byte QUEUE_CAPTIVE = 3;

    /**
     * Background map drawn first by drawMap. initGame loads it only while it is null;
     * finishBattleNext and resetGame set it to null.
     */
    public Image gateImage = null;     // 地图贴图
    /**
     * 0 means not yet loaded, 1 group select, 2 map, 3 command menu, 4 pause menu and 5 computer
     * turn; the SCREEN_ constants hold the same values. keyPressed, paint and tick all switch on
     * it.
     */
    public byte screenState = 0;
    boolean flagWon;

    static final byte SCREEN_INIT = 0;
    static final byte SCREEN_GROUP_SELECT = 1;
    static final byte SCREEN_MAP = 2;
    static final byte SCREEN_COMMAND = 3;
    static final byte SCREEN_PAUSE = 4;
    static final byte SCREEN_AI = 5;

    // 城市屏幕坐标（用于绘制标记）
    int cityScreenX;
    int cityScreenY;

    /**
     * City the player acts from. During AI turns it is the city runAiCity is running; pickBestHero
     * credits search money and soldiers to this city.
     */
    byte selectedCity;
    /**
     * Hero chosen in the pick panels. executeCommand uses it as the acting hero and then moves it
     * from queue 0 to queue 1, so it cannot act again this month.
     */
    byte selectedHero;
    /**
     * Captive chosen in the captive list by handleMenuCmd; executeCommand beheads it or offers it
     * to join.
     */
    byte targetHero;
    /**
     * City picked on the map in panel 5. handleStateKey starts it at selectedCity whenever that
     * panel opens.
     */
    byte targetCity;
    /**
     * Group whose turn it is. It wraps to 0 after groupSlots - 1, which queues a month change.
     * Recruited captives and found heroes are given this group in heroStats.
     */
    byte groupIndex = 0;
    /**
     * Free-hero record picked by pickBestHero's search roll. executeCommand reads its id to name
     * the hero in the search message.
     */
    byte[] preferredTarget = null;

    /**
     * Column indexes into each heroStats row. findHeroByStat's stat argument uses its own codes,
     * where 2 means the larger of intelligence and force rather than the group column.
     */
    public static final byte STAT_INTELLIGENCE = 0;
    public static final byte STAT_FORCE = 1;
    public static final byte STAT_GROUP = 2;
    public static final byte STAT_TYPE = 3;
    public static final byte STAT_COUNT = 4;

    public static byte[][] heroStats;  // 武将属性：[0]=智力, [1]=武力, [2]=归属军团, [3]=兵种
    public byte cityCount = 13;  // 城市总数
    public byte groupCount = 3;  // 军团数量
    /**
     * Indexed by hero id. Leader names are read as heroNames[lordHeroes[g]].
     */
    public static String[] heroNames;  // 武将名称列表
    /**
     * initGame fills it with the starting layout and loadGame replaces it. Each group's
     * CodeSequence is then built from its row.
     */
    public static byte[][] groupCities;  // 各军团所属城市编号
    /**
     * Loops over groups run up to groupSlots, so it must match the length of groups, groupCities
     * and lordHeroes.
     */
    public byte groupSlots = 3;
    /**
     * While false, handleStateKey moves through the top menu. While true, it drives the panel
     * named by state.
     */
    boolean subMenuOpen = false;  // 子菜单是否打开
    /**
     * One entry per group. playerControlled marks the player's group, and cities holds the Tally
     * cities that group owns. eliminated is set to 1 once the group has no cities, or once its elimination has been
     * announced.
     */
    public static CodeSequence[] groups;
    /**
     * Index 0 is always the attacking army and index 1 the defender, because moveGroup adds them
     * in that order. tick(), resolveBattle and settleBattle all rely on this.
     */
    public static Vector battles;    // 进行中的战斗列表
    Vector selectedHeroes;
    /**
     * Parallel by index to the source city's queues[0]. It is rebuilt when a command opens, and by
     * runAiCity before it sends or moves heroes. transferTroops and moveGroup split queues[0] by
     * these flags, so the array must match that queue's order and length.
     */
    boolean[] heroChecked;  // 武将勾选状态数组
    /**
     * Records shown in the current list panel. They are the same arrays held in the city queues,
     * so writes such as executeCommand's troop update change the cities' heroes directly.
     */
    Vector heroList;       // 当前操作的武将列表
    /**
     * Indexed like heroList. Values are troops in tens, from 0 to 100, and are copied into the
     * hero records only when the reorganize command runs.
     */
    public byte[] troopBuffer;  // 调兵缓冲区（每个武将的目标兵力）
    /**
     * Money amount of the current command: the slider value for move, war and develop, the money
     * cost for conscription, or the gift or loss from a search.
     */
    public short totalGain;
    /**
     * Bounds of the money slider, set by handleStateKey when panel 2 opens. adjustGrant spreads
     * six steps between them.
     */
    public short maxGain;
    public short minGain;
    /**
     * Largest number of soldiers that conscription allows, taken from calcSupply. It is the value
     * of the slider's last step.
     */
    public short totalCost;
    /**
     * Soldiers of the current command: the conscripted amount, the soldiers still unassigned in
     * the troop panel, or the soldiers a search added. The screen shows it times 10.
     */
    public short totalSoldiers;
    /**
     * Indexed by city id, which equals each Tally's id.
     */
    public static Tally[] cities;  // 所有城市数组

    /**
     * The PANEL_ values name the panel states held in state and stateTable. paint and
     * handleStateKey switch on the same numbers.
     */
    private static final byte PANEL_HERO_SELECT = 0;
    private static final byte PANEL_TROOP_MOVE = 1;
    private static final byte PANEL_MONEY = 2;
    private static final byte PANEL_TROOP_ADJUST = 3;
    private static final byte PANEL_RECRUIT = 4;
    private static final byte PANEL_CITY = 5;
    private static final byte PANEL_CAPTIVE_LIST = 7;
    private static final byte PANEL_CAPTIVE_ACTION = 8;
    private static final byte PANEL_HERO_VIEW = 9;
    private static final byte PANEL_HERO_PICK = 10;
    private static final byte PANEL_RESULT = 6;

    /**
     * Panel shown in the open sub-menu. It is normally taken from
     * stateTable[menuGroup][menuItem][stateDepth]; handleMenuCmd can jump straight to 6 to behead
     * a captive.
     */
    byte state;
    /**
     * Position within the current stateTable row. Confirm raises it and back lowers it in
     * handleStateKey; resetSelection returns it to 0.
     */
    byte stateDepth = 0;
    /**
     * Highlighted row of the current list. The list panels scroll so that this row stays visible.
     */
    short cursor;
    /**
     * Slider position from 0 to 5 for the money and conscription panels. The marker is drawn 15 px
     * further along for each step.
     */
    byte adjustStep;
    /**
     * Button index. In panel 0 it picks one of three buttons; in panel 8 it picks one of the two
     * captive actions, where 1 beheads.
     */
    byte subChoice;

    // 各菜单命令依次经过的面板
    public byte[][][] stateTable = {{{0, 1, 2, 5, 6}, {10, 6}, {10, 2, 6}}, {{0, 1, 2, 5, 6}, {10, 4, 6}, {10, 3, 6}},
            {{5, 10, 9}, {7, 8, 10, 6}}};
    /**
     * Drawing colours: index 1 colours headers and the date, and index 2 colours list and message
     * text.
     */
    int[] colors = {18673, 16763955, 16777215};
    String targetHeroText;
    /**
     * Lines of the timed popup and of the result panel, drawn by drawResultPopup and drawMessage.
     * tick() sets it to null when the popup times out.
     */
    Vector messageLines;
    /**
     * Lines of the blocking message shown while messageShowing is set. drawMessage shows them two
     * at a time, and keyPressed pages through them.
     */
    Vector pageLines;

    /**
     * buildMessage takes this value as "leave this name out" for both its hero argument and its
     * second-name argument.
     */
    public static byte NO_CITY = 99;
    public static byte NO_HERO = 100;

    /**
     * Each MSG_ value is an index into messages. Several call sites pass the numbers directly
     * instead, such as 36 and 35 for the captive's answer.
     */
    public static byte MSG_MOVED_TO = 0;
    public static byte MSG_DEVELOP = 1;
    public static byte MSG_FOUND_HERO = 2;
    public static byte MSG_HERO_JOINED = 3;
    public static byte MSG_HERO_REFUSED = 4;
    public static byte MSG_EXECUTED = 5;
    private static final byte MSG_SELECT_HERO = 6;
    private static final byte MSG_NO_HERO_AVAILABLE = 7;
    private static final byte MSG_SELECT_OWN_CITY = 8;
    private static final byte MSG_SELECT_ENEMY_CITY = 9;
    private static final byte MSG_NO_CAPTIVES = 10;
    private static final byte MSG_NO_MONEY = 11;
    private static final byte MSG_ROBBED = 12;
    private static final byte MSG_VILLAGERS_JOINED = 13;
    private static final byte MSG_GIFT = 14;
    private static final byte MSG_NOTHING_FOUND = 15;
    private static final byte MSG_SOLDIERS_ADDED = 16;
    private static final byte MSG_REORGANIZED = 17;
    private static final byte MSG_NO_TARGET = 18;
    private static final byte MSG_BATTLE_OVER = 19;
    private static final byte MSG_BEHEADED = 20;
    private static final byte MSG_CITY_TAKEN = 21;
    private static final byte MSG_ATTACKS_US = 22;
    private static final byte MSG_SAVING = 23;
    private static final byte MSG_SAVED = 24;
    private static final byte MSG_ELIMINATED = 25;
    private static final byte MSG_UNIFIED = 26;
    private static final byte MSG_DEVELOPMENT_MAX = 27;
    private static final byte MSG_SOLDIERS_MAX = 28;
    private static final byte MSG_VICTORY = 29;
    private static final byte MSG_DEFEAT = 30;
    private static final byte MSG_DRAW = 31;
    private static final byte MSG_CAPTURED_ENEMY = 32;
    private static final byte MSG_CAPTURED_BY_ENEMY = 33;
    private static final byte MSG_CITY_LOST = 34;
    private static final byte MSG_AGREED = 36;
    private static final byte MSG_REFUSED = 35;
    private static final byte MSG_TOO_MANY_HEROES = 37;
    private static final byte MSG_LEADER_LOST = 38;
    private static final byte MSG_LOADING = 39;
    private static final byte MSG_PICK_DELEGATE = 40;
    private static final byte MSG_CONFIRM_MOVE = 41;
    private static final byte MSG_PICK_LEADER = 42;
    private static final byte MSG_PICK_MONEY = 43;
    private static final byte MSG_PICK_CITY = 44;
    private static final byte MSG_COST = 45;
    private static final byte MSG_OWNER = 46;
    private static final byte MSG_THINKING = 47;
    public static final byte MSG_CONFIRM_END_TURN = 48;
    public static final byte MSG_CONFIRM_RETREAT = 49;
    public static final byte MSG_SOLDIERS_LEFT = 50;
    public static final byte MSG_AND_OTHERS = 51;

    /**
     * Indexed by the MSG_* constants above, so entries must keep their positions. settleBattle
     * also reads MSG_AND_OTHERS as the suffix after a list of names.
     */
    static String[] messages = {"\u79fb\u52a8\u5230", "\u57ce\u5e02\u5f00\u53d1 +", "\u641c\u7d22\u5230\u6b66\u5c06",
            "\uff0c\u4ed6\u7b54\u5e94\u52a0\u5165\u6211\u65b9\uff01",
            "\uff0c\u4f46\u4ed6\u62d2\u7edd\u52a0\u5165\u6211\u65b9\uff01", "\u6211\u547d\u4f11\u77e3...",
            "\u8bf7\u9009\u62e9\u6b66\u5c06\uff01", "\u6ca1\u6709\u53ef\u6267\u884c\u7684\u6b66\u5c06\uff01",
            "\u8bf7\u9009\u62e9\u5df1\u65b9\u4e34\u8fd1\u57ce\u5e02\uff01",
            "\u8bf7\u9009\u62e9\u654c\u65b9\u4e34\u8fd1\u57ce\u5e02\uff01",
            "\u6ca1\u6709\u4fd8\u864f\u7684\u6b66\u5c06\uff01", "\u91d1\u94b1\u4e0d\u8db3\uff01",
            "\u906d\u9047\u5f3a\u76d7\uff0c\u91d1\u94b1 -", "\u6709\u6751\u6c11\u52a0\u5165\uff0c\u58eb\u5175 +",
            "\u83b7\u5f97\u9988\u8d60\uff0c\u91d1\u94b1 +", "\u4e00\u65e0\u6240\u83b7!", "\u57ce\u5e02\u58eb\u5175 +",
            "\u6211\u519b\u6574\u5907\u5b8c\u6210", "\u6ca1\u6709\u53ef\u653b\u51fb\u7684\u57ce\u5e02\uff01",
            "\u4f5c\u6218\u7ed3\u675f", "\u88ab\u65a9\u9996\u4e86\uff01", "\u88ab\u653b\u5360\u4e86\uff01",
            "\u519b\u8fdb\u653b\u6211\u519b\u57ce\u5e02", "\u4fdd\u5b58\u4e2d\uff0c\u8bf7\u7b49\u5f85...",
            "  \u4fdd\u5b58\u6210\u529f\uff01",
            "\u52bf\u529b\u706d\u4ea1\uff01\u9000\u51fa\u4e86\u5386\u53f2\u821e\u53f0",
            "\u7edf\u4e00\u4e86\u5168\u56fd", "\u57ce\u5e02\u5f00\u53d1\u5df2\u8fbe\u5230\u4e0a\u9650\uff01",
            "\u57ce\u5e02\u5175\u529b\u5df2\u8fbe\u5230\u4e0a\u9650\uff01",
            "\u4f5c\u6218\u53d6\u5f97\u80dc\u5229\u3002", "\u4f5c\u6218\u5931\u8d25\u3002",
            "\u4f5c\u6218\u4e0d\u5206\u80dc\u8d1f\u3002", "\u4fd8\u864f\u654c\u5c06",
            "\u88ab\u654c\u4eba\u4fd8\u864f\u3002", "\u5931\u5b88\u3002", "\u62d2\u7edd\u52a0\u5165\u6211\u65b9\uff01",
            "\u540c\u610f\u52a0\u5165\u6211\u65b9\uff01",
            "\u9009\u62e9\u6b66\u5c06\u6570\u91cf\u4e0d\u80fd\u8d85\u8fc710\u4eba\uff01",
            "\u519b\u56e2\u957f\u4f5c\u6218\u5931\u5229\uff0c", "\u8f7d\u5165\u4e2d",
            "\u8bf7\u9009\u62e9\u59d4\u6d3e\u7684\u6b66\u5c06", "\u662f\u5426\u786e\u8ba4\u79fb\u52a8",
            "\u8bf7\u9009\u62e9\u519b\u56e2\u957f", "\u9009\u62e9\u91d1\u94b1", "\u9009\u62e9\u57ce\u5e02",
            "\u82b1\u8d39\u91d1\u94b1\uff1a", "\u6240\u5c5e: ", "\u6218\u7565\u4e2d...",
            "\u662f\u5426\u56de\u5408\u7ed3\u675f\uff1f", "\u662f\u5426\u5168\u519b\u64a4\u9000\uff1f",
            "\u5269\u4f59\u5175\u6570\uff1a", "\u7b49\u4eba"};
    /**
     * Pause menu rows. handleMenuKey acts on indexes 0 to 3 as continue, save, settings and return
     * to the title.
     */
    String[] mainMenuItems = {"\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e",
            "\u56de\u4e3b\u83dc\u5355"};
    String[] dateUnits = {"\u5e74", "\u6708"};
    /**
     * Indexed by panel state. handleStateKey appends the entry to the sub-menu label as each panel
     * opens.
     */
    String[] stateNames = {"\u6b66\u5c06\u9009\u62e9", "\u79fb\u52a8\u58eb\u5175", "\u91d1\u94b1\u9009\u62e9",
            "\u5175\u529b\u8c03\u6574", "\u5f81\u62db\u58eb\u5175", "\u57ce\u5e02\u57ce\u5e02",
            "\u7ed3\u679c\u663e\u793a", "\u4fd8\u864f\u5904\u7406", "", "", "\u6b66\u5c06\u9009\u62e9", "", ""};
    /**
     * Three lines of text per group. drawGroupSelect shows the lines of the highlighted menuGroup
     * beside the group list.
     */
    private String[][] cityTips = {{"\u6c49\u5ba4\u5b97\u4eb2", "\u4e94\u864e\u4e0a\u5c06", "\u8c01\u4e0e\u4e89\u950b"},
            {"\u4e71\u4e16\u67ad\u96c4", "\u5175\u591a\u5c06\u5e7f", "\u6240\u5411\u62ab\u9761"},
            {"\u5750\u9547\u6c5f\u4e1c", "\u957f\u6c5f\u5929\u9669", "\u79f0\u9738\u4e00\u65b9"}};
    private String[] captiveActions = {"\u62db\u964d", "\u65a9\u9996"};
    /**
     * Column headers of the hero-pick and captive lists: name, then the force and intelligence
     * columns.
     */
    private String[] energyLabels = {"\u6b66\u5c06", "\u6b66\u529b", "\u667a\u529b"};
    private String[] recruitLabels = {"\u6b66\u5c06", "\u5175\u79cd", "\u5175\u529b"};
    private String[] supplyLabels = {"\u6b66\u5c06", "\u5175\u79cd", "\u4eba\u6570"};
    /**
     * Indexed by heroStats[id][3], the hero's troop type, in the hero view and in the troop lists.
     */
    private String[] soldierTypes = {"\u6b65\u5175", "\u5f13\u5175", "\u6c34\u519b", "\u5996\u672f\u5e08", "\u519b\u5e08",
            "\u517d\u5175", "\u9524\u5175", "\u6295\u77f3\u8f66", "\u94c1\u9a91", "\u7981\u536b", "\u9b3c\u5175"};
    /**
     * Top command menu. In handleStateKey, index 3 ends the group's turn instead of opening a
     * sub-menu.
     */
    String[] topMenuItems = {"\u5185\u653f", "\u519b\u4e8b", "\u7b56\u7565", "\u4f11\u606f"};
    /**
     * One row per top item except the last. drawSubMenu takes subMenuCount from the length of the
     * row it draws.
     */
    String[][] subMenuItems = {{"\u79fb\u52a8", "\u641c\u7d22", "\u5f00\u53d1"}, {"\u6218\u4e89", "\u5f81\u5175", "\u6574\u5907"},
            {"\u60c5\u62a5", "\u4fd8\u864f"}};
    String[] cityLabels = {"\u540d\u79f0:", "\u91d1\u94b1:", "\u89c4\u6a21:", "\u6b66\u5c06:", "\u4ece\u5c5e:",
            "\u58eb\u5175\uff1a", "\u7ba1\u7406"};
    /**
     * drawConfirmBar puts entry 1 on the left and entry 0 on the right. Panel 0 also draws entry 2
     * as a third button.
     */
    static String[] confirmButtons = {"\u786e\u8ba4", "\u8fd4\u56de", "\u9009\u62e9", "\u7ffb\u9875"};

    Tally fromCityInfo;
    Tally toCityInfo;
    /**
     * The group at groups[groupIndex]. tick() checks its playerControlled flag to decide whether
     * the AI acts this frame.
     */
    CodeSequence currentGroup;
    /**
     * Flag of the timed popup. tick() adds 50 to messageTimer each frame and closes the popup once
     * the timer passes 1000. The AI does not act while it is set, so each AI popup stays up for
     * its full time.
     */
    boolean messageOpen = false;
    long messageTimer;
    long lastTime;
    /**
     * Per-group starting totals shown on the group select screen: heroes here, troops and money in
     * the two arrays below. They are filled only for a new game.
     */
    byte[] groupHeroes;
    int[] groupTroops;
    int[] groupMoney;
    /**
     * Set by finishBattleNext. settleBattle builds the battle report only while it is set, and
     * clears it afterwards.
     */
    boolean returningAfterBattle = false;  // 玩家参与的战斗结束后需显示战报
    boolean turnStart = false;
    final int lineP;
    /**
     * Pages in the current message. drawMessage recomputes it on each paint, and keyPressed and
     * handleFinishKey page against the last value it wrote.
     */
    public int pageCount;
    int pageIndex;
    /**
     * Frame counter for the flashing border of the current city's marker in drawTopBar.
     */
    byte blinkPhase;
    final int menuTop;
    final int menuBottom;
    final int panelHeight;
    int scrollPos;
    /**
     * Holds the text of an exception caught in resetGame.
     */
    static String errorText = "";

    // 搜索结果
    public static final byte SEARCH_RECRUITED = 0;
    /**
     * The SEARCH_ values match pickBestHero's return codes, which executeCommand switches on as
     * bare numbers.
     */
    public static final byte SEARCH_REFUSED = 1;
    public static final byte SEARCH_GIFT = 2;
    public static final byte SEARCH_VILLAGERS = 3;
    public static final byte SEARCH_ROBBED = 4;
    public static final byte SEARCH_NOTHING = 5;
    // 部队控制者
    public static final byte CONTROL_AI = 0;
    /**
     * The CONTROL_ values match UnitState.controller: moveGroup sets 1 for armies of the player's
     * group and 0 for the others.
     */
    public static final byte CONTROL_PLAYER = 1;

    // ====== 构造函数 ======
    public WarMapScreen() {
        // The final layout values are computed once here from GameMenuPage.fontHeight and
        // ScreenBase.screenHeight, so later changes to those sizes are not picked up.
        lineP = 10;
        pageCount = 0;
        pageIndex = 0;           // 消息分页索引
        blinkPhase = 0;
        menuTop = 8;
        menuBottom = GameMenuPage.fontHeight + 4 + 1 + 1;  // 面板顶部 y 坐标
        panelHeight = ScreenBase.screenHeight * 3 / 5 - 5 + 4;  // 面板高度
        scrollPos = 0;           // 调试信息滚动偏移
    }

    public final void setProgress(int percent) {
        progress = percent;
    }

    // 新游戏 / 继续游戏初始化（读取地图 + 城市 + 存档）
    public boolean initGame() {
        // These steps must stay in this order. loadGenTable fills heroStats before loadCity reads
        // hero groups. The cities must exist before loadGame writes into them. loadGame replaces
        // groupCities before the groups are built from it.
        setProgress(10);
        if (gateImage == null) {
            gateImage = GameCanvas.loadImage("map");
        }
        // 各军团初始城市编号
        groupCities = new byte[][]{{0, 1, 2}, {7, 8, 9, 10, 11, 12}, {3, 4, 5, 6}};

        // 从 gen.bin 读取武将数据
        loadGenTable();
        GameCanvas.clearCache();
        setProgress(30);
        // 初始化游戏状态
        year      = 210;
        month          = 1;
        groupDefeated  = false;
        unified     = false;

        groups = new CodeSequence[3];
        battles = new Vector();
        selectedHeroes  = new Vector();
        // Sized from cityCount. The unification check in tick() compares a group's city count
        // with the same value, 13.
        cities   = new Tally[cityCount];

        setProgress(50);
        // 从 city.bin 读取各城市数据
        for (int i = 0; i < cityCount; i++) {
            Tally city = new Tally();
            loadCity(city, (byte) i);
            cities[i] = city;
        }

        // 读取存档（如果继续游戏）
        byte loadedGroup = 0;
        System.out.println("load load  ");
        // Without a continued game, loadedGroup stays 0. The group select screen then picks the
        // real player group.
        if (GameMenuPage.continueGame) {
            loadedGroup = loadGame();
        }
        System.out.println("load load ****************** " + loadedGroup);
        setProgress(75);
        // 初始化各军团数据
        for (int i = 0; i < groupSlots; i++) {
            CodeSequence gr = new CodeSequence(groupCities[i]);
            groups[i] = gr;
            // For a loaded game this marks the saved player group. For a new game, handleGroupKey
            // later clears every flag and sets the chosen group.
            if (i == loadedGroup) {
                groups[i].playerControlled = true;
            }
            // A group with no cities gets eliminated 1, so tick() and advanceGroup never announce its
            // elimination.
            if (groups[i].cities.size() == 0) {
                groups[i].eliminated = 1;
            }
        }

        groupHeroes = new byte[3];
        groupTroops = new int[3];
        groupMoney = new int[3];
        // 统计各军团初始数据（新游戏时）
        if (!GameMenuPage.continueGame) {
            for (int i = 0; i < groups.length; i++) {
                for (int j = 0; j < groups[i].cities.size(); j++) {
                    Tally city = (Tally) groups[i].cities.elementAt(j);
                    // Sums cover each group's starting cities. groupHeroes counts only active
                    // heroes, so free heroes placed in queue 2 by loadCity are left out.
                    groupMoney[i] += city.money;
                    groupHeroes[i] += (byte) city.queues[0].size();
                    // Group 1 heroes start with 60 troops and the others with 50, matching
                    // loadCity. soldiers adds the city's spare soldiers.
                    if (i == 1) {
                        groupTroops[i] += city.queues[0].size() * 60;
                    } else {
                        groupTroops[i] += city.queues[0].size() * 50;
                    }
                    groupTroops[i] += city.soldiers;
                }
            }
        }
        // currentGroup and groupIndex start at the saved group, so a loaded game resumes with that
        // group's turn.
        currentGroup = groups[loadedGroup];
        groupIndex   = loadedGroup;
        setProgress(100);
        return true;
    }

    // 绑定画布并取得其 Graphics
    public void loadData(GameCanvas canvas) {
        // Stores the canvas as the shared ScreenBase.gameUtil. keyPressed and drawDebugInfo read
        // its debugMode, so this has to run before they do.
        ScreenBase.gameUtil = canvas;
        this.canvasGraphics = ScreenBase.gameUtil.graphics;
        canvasGraphics.setFont(GameMenuPage.smallFont);
    }

    // 每帧逻辑：消息计时、战斗处理、回合推进、AI 行动
    public void tick() {
        // The order of checks matters. A blocking message stops everything, a pending battle is
        // handled before the month can advance, and the AI runs only when no battle is pending.
        try {
            if (messageShowing) {
                return;
            }

            // Each frame adds 50, so the popup closes after 21 frames. keyPressed sets the timer to
            // 1001, so any key closes it on the next frame.
            if (messageOpen) {
                messageTimer += 50L;
                if (messageTimer > 1000L) {
                    messageOpen = false;
                    messageLines = null;
                    infoImage = null;
                    statusText = null;
                }
            }

            if (panelSliding) {
                panelX -= 40;
            }
            // A battle exists once moveGroup has added both the attacker and the defender. It
            // takes several frames: the first frame runs resolveBattle or starts the battle
            // screen, and a later frame settles it once BattleScreen.battleResult is no longer -1.
            if (battles != null && battles.size() > 1) {
                UnitState att = (UnitState) battles.firstElement();
                UnitState def = (UnitState) battles.elementAt(1);
                System.out.println("attarmy  :::::" + att.result);
                // battleFlag false means this battle was already dispatched. resolveBattle
                // publishes its result in the same frame, so a battle between two AI groups is
                // settled on the next tick.
                if (!battleFlag && BattleScreen.battleResult != -1) {
                    settleBattle();
                    battleFlag = true;
                    return;
                }
                // Only battles without a player army are resolved by formula. Any player
                // involvement opens the battle screen instead.
                if (!groups[att.owner].playerControlled && !groups[def.owner].playerControlled) {
                    try {
                        resolveBattle();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                } else {
                    finishBattleNext();
                }

                battleFlag = false;

                return;
            }
            // The month advance and growCities run once per full round of groups, and only on a
            // frame with no pending battle.
            if (turnPending) {
                month++;
                if (month > 12) {
                    month = 1;
                    year++;
                }

                growCities();

                turnPending = false;
            }

            // screenState 0 means nothing is loaded yet. initGame runs here rather than in the
            // constructor, and a continued game skips the group select screen.
            if (screenState == 0) {
                initGame();
                if (GameMenuPage.continueGame) {
                    screenState = 2;
                } else {
                    screenState = 1;
                }
            }
            // Group select and the pause menu wait for keys, so nothing else advances while they
            // are shown.
            if (screenState == 1 || screenState == 4) {
                return;
            }
            if (screenState == 2 || screenState == 3) {}

            // Computer turn: one city acts per frame, and none while a timed popup is open, so AI
            // popups stay visible for their full time.
            if (!currentGroup.playerControlled) {
                screenState = 5;
                System.out.println("AI \u64cd\u4f5c  ");
                if (!messageOpen) {
                    // advanceGroup returns false once the group has no more cities to run. Only
                    // then does the turn pass to the next group and cityCursor restart at 0.
                    if (!advanceGroup(currentGroup)) {
                        groupIndex++;
                        cityCursor = 0;

                        // Passing the last slot wraps to group 0 and queues the month change for
                        // the next frame.
                        if (groupIndex == groupSlots) {
                            turnPending = true;
                            groupIndex  = 0;
                        }

                        currentGroup = groups[groupIndex];
                        // On reaching the player's group, the end of the game is checked before
                        // control returns. Owning 13 cities ends with showUnified, and having none
                        // while not yet announced shows the elimination message. Otherwise the map
                        // cursor starts on the group's first city.
                        if (currentGroup.playerControlled) {
                            if (currentGroup.cities.size() == 13) {
                                unified = true;
                                showUnified();

                                return;
                            }
                            if (currentGroup.cities.size() == 0 && currentGroup.eliminated == 0) {
                                groupDefeated = true;
                                showGroupEliminated(groupIndex);
                            } else {
                                selectedCity = ((Tally) currentGroup.cities.firstElement()).id;
                            }
                            screenState = 2;
                        }
                    }
                }
                return;
            }

            if (showTitle) {}

        } catch (Exception e) {
            System.out.println("\u9519\u8bef \u9519\u8bef  ");
            e.printStackTrace();
        }
    }

    // 显示军团灭亡消息
    public void showGroupEliminated(byte groupIndex) {
        // Uses the blocking message, which keyPressed pages through; tick() does nothing until it
        // is closed. If the caller has set groupDefeated, closing it deletes the save.
        messageShowing    = true;
        System.out.println("####################################33");
        infoImage     = GameCanvas.loadImage("info8");
        // lordHeroes gives the hero id of the group's leader, whose name opens the message.
        pageLines = GameMenuPage.wrapText(heroNames[lordHeroes[groupIndex]] + messages[MSG_ELIMINATED], ScreenBase.screenWidth, GameMenuPage.smallFont);
        GameCanvas.playSound(SFX_ALERT);
        // eliminated 1 stops tick() and advanceGroup from showing this announcement again on later
        // turns.
        groups[groupIndex].eliminated = 1;
    }

    // 显示统一全国消息
    public void showUnified() {
        // Announced for the group at groupIndex. Closing the message deletes the save because
        // unified is set.
        messageShowing    = true;
        infoImage     = GameCanvas.loadImage("info7");
        pageLines = GameMenuPage.wrapText(heroNames[lordHeroes[groupIndex]] + messages[MSG_UNIFIED], ScreenBase.screenWidth, GameMenuPage.smallFont);
        GameCanvas.playSound(SFX_VICTORY);
    }

    // 统计所有城市及战斗中部队的武将总数
    public int countHeroes(int param) {
        // Counts hero records in all four city queues, plus each army's captives and
        // fighters.
        int total = 0;
        for (int i = 0; i < cities.length; i++) {
            total += cities[i].queues[3].size() + cities[i].queues[2].size() + cities[i].queues[1].size() + cities[i].queues[0].size();
        }
        // 加上战斗中部队的武将
        if (battles != null) {
            for (int i = 0; i < battles.size(); i++) {
                UnitState army = (UnitState) battles.elementAt(i);
                total = total + army.captives.size() + army.heroes.size();
            }
        }
        return total;
    }

    public void update() {
        if (ScreenBase.gameUtil != null) {
            ScreenBase.gameUtil.resetSprites();
        }
    }

    // ====== 按键事件处理 ======

    public void keyPressed(int keyCode) {
        System.out.println("iScanCode" + keyCode);
        // Any key makes the popup timer expire, so tick() closes the popup on the next frame.
        messageTimer = 1001L;

        // 消息框按键处理
        switch (keyCode) {
        // Confirm keys page the blocking message. pageIndex advances and wraps to 0 after the last
        // page, using pageCount from drawMessage, and only the wrap closes the message. Example
        // with 3 pages: the first two presses show pages 2 and 3, and the third closes. A key used
        // for paging or closing never reaches the screen handlers below.
        case GameCanvas.KEY_RIGHT_SOFT:
        case GameCanvas.KEY_FIRE:
        case 53:
            if (messageShowing) {
                pageIndex = ++pageIndex >= pageCount ? 0 : pageIndex;
                if (pageIndex != 0) {
                    return;
                }
                messageShowing = false;
                pageLines = null;
                infoImage     = null;
                // Normally, closing returns to the map with a clean command state. After
                // elimination or unification, the save is deleted and resetGame returns to the
                // title.
                if (!groupDefeated && !unified) {
                    resetSelection();
                    subMenuOpen     = false;
                    stateDepth      = 0;
                    subMenuOpen     = false;
                    resultShown     = false;
                    infoImage       = null;
                    return;
                }
                System.out.println("delete record");
                GameAppBase.deleteSave();
                resetGame();
            }
            break;

        case GameCanvas.KEY_DOWN: // DOWN - 滚动调试信息
            if (ScreenBase.gameUtil.debugMode) {
                scrollPos += GameMenuPage.fontHeight;
            }
            break;

        case GameCanvas.KEY_UP: // UP - 滚动调试信息
            if (ScreenBase.gameUtil.debugMode) {
                scrollPos -= GameMenuPage.fontHeight;
            }
            break;

        default:
            break;
        }

        // 根据当前屏幕状态分发按键
        switch (screenState) {
        // Other keys, and confirm keys when no blocking message is open, go to the handler of the
        // current screen.
        case 1:
            handleGroupKey(keyCode);
            break;

        case 2:
            handleCityKey(keyCode);
            break;

        case 3:
            handleStateKey(keyCode);
            break;

        case 4:
            handleMenuKey(keyCode);
            break;

        default:
            break;
        }
        System.gc();
    }

    public void keyReleased(int iIndex) {
    }

    // ====== 绘制 ======

    // 绘制当前屏幕（地图 + 面板 + 菜单）
    public void paint(Graphics g) {
        // Stores the given Graphics for the draw helpers, which all draw through canvasGraphics.
        this.canvasGraphics = g;
        this.canvasGraphics.setClip(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
        // Nothing is drawn until tick() has run initGame.
        if (screenState == 0) {
            return;
        }
        drawMap();
        // 选择军团和暂停菜单时不显示顶部信息栏
        if (screenState != 1 && screenState != 4) {
            drawTopBar();
        }

        // 消息框
        if (messageShowing) {
            // The blocking message covers any panel, so paint returns after drawing it and skips
            // the debug text.
            drawMessage();
            return;
        }

        switch (screenState) {
        case 1: // 选择军团
            drawGroupSelect();
            drawGroupStats();
            break;
        case 2: // 地图选城
            drawCityInfo(false, (byte) -1);
            break;
        // In the command menu a timed popup replaces the panel. Without an open sub-menu, only the
        // top menu is drawn.
        case 3: // 命令菜单
            if (messageOpen) {
                drawResultPopup();
                break;
            }
            if (!subMenuOpen) {
                drawMainMenu();
                return;
            }
            // Panel drawing follows state: 0 and 10 are hero pick lists, 1 the chosen heroes, 2
            // the money slider, 3 troop adjustment, 4 conscription, 5 the city pick, 6 the result,
            // 7 and 8 the captives, and 9 the target city's heroes.
            switch (state) {
            case 0:
            case 10:
                drawAllocation();
                canvasGraphics.setColor(0xFFFFFFF);
                this.canvasGraphics.setFont(GameMenuPage.smallFont);
                this.canvasGraphics.drawString(messages[MSG_PICK_DELEGATE], GameCanvas.screenWidth / 2, 170, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            case 1:
                drawRecruit();
                canvasGraphics.setColor(0xFFFFFFF);
                this.canvasGraphics.setFont(GameMenuPage.smallFont);
                // The chosen-heroes panel serves both the move and the war rows, so the prompt
                // depends on the menu group.
                if (menuGroup == GROUP_INTERNAL) {
                    this.canvasGraphics.drawString(messages[MSG_CONFIRM_MOVE], GameCanvas.screenWidth / 2, 170, Graphics.HCENTER | Graphics.BOTTOM);
                    break;
                }
                this.canvasGraphics.drawString(messages[MSG_PICK_LEADER], GameCanvas.screenWidth / 2, 170, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            case 2:
                drawMoneySlider();
                canvasGraphics.setColor(0xFFFFFFF);
                this.canvasGraphics.setFont(GameMenuPage.smallFont);
                this.canvasGraphics.drawString(messages[MSG_PICK_MONEY], 55, 150, 0);
                break;
            case 3:
                drawAdjust();
                break;
            case 4:
                drawRecruitSlider();
                break;
            case 5:
                drawBackground();
                canvasGraphics.setColor(0xFFFFFFF);
                this.canvasGraphics.setFont(GameMenuPage.smallFont);
                this.canvasGraphics.drawString(messages[MSG_PICK_CITY], 55, 150, 0);
                drawConfirmBar(this.canvasGraphics, confirmButtons[1], confirmButtons[0]);
                break;
            case 6:
                drawMessage();
                break;
            case 7:
            case 8:
                drawCaptiveList();
                break;
            case 9:
                drawHeroDetail();
                break;
            default:
                break;
            }
            break;
        case 4: // 暂停菜单
            drawMenuList();
            if (messageOpen) {
                drawResultPopup();
            }
            break;
        // During AI turns the bottom bar names the acting city, using the selectedCity that
        // runAiCity set.
        case 5: // AI 行动中
            if (messageOpen || messageShowing) {
                drawMessage();
            }
            this.canvasGraphics.setColor(0);
            this.canvasGraphics.setFont(GameMenuPage.smallFont);
            this.canvasGraphics.drawString(cities[selectedCity].name + messages[MSG_THINKING], 5, 144 - GameMenuPage.fontHeight - 2, 0);
            drawCityInfo(false, (byte) -1);
            break;
        default:
            break;
        }

        drawDebugInfo();
    }

    // 绘制目标城市武将列表及选中武将的属性
    public void drawHeroDetail() {
        this.canvasGraphics.setFont(GameMenuPage.smallFont);

        int x = 5;
        int w = (ScreenBase.screenWidth) - x * 2;
        int h = panelHeight;
        int y = this.menuBottom;
        byte row = this.menuRows;
        boolean j = false;

        // The frame slides in first; the list content waits until panelX reaches its resting x.
        drawPanelBackground();
        drawCityInfo(false, targetCity);
        if (panelX > x) {
            return;
        }
        canvasGraphics.setColor(colors[2]);
        // Fewer heroes than menuRows shrink the list. More heroes add a scroll arrow.
        if (heroList.size() < this.menuRows) {
            row = (byte) heroList.size();
        } else {
            GameMenuPage.arrowSprite.drawAtFrame(canvasGraphics, 58, y + (h - ((GameMenuPage.fontHeight + 1) * 4 + 8)) / 2 + 4 + 2 * (GameMenuPage.fontHeight + 1), (byte) 5);
        }
        // k is the first visible row, chosen so that the cursor sits on the last visible row once
        // it passes the first page. Example: 4 rows and cursor 6 give k = 3, which shows rows 3 to
        // 6.
        byte k = cursor > (row - 1) ? (byte) (cursor - row + 1) : (byte) 0;
        GameMenuPage.drawFramedBox(canvasGraphics, x + w / 10 - 3, y + (h - ((GameMenuPage.fontHeight + 1) * 4 + 8)) / 2, ScreenBase.lineHeight * 3, (GameMenuPage.fontHeight + 1) * 4 + 8, (byte) 3, (byte) 3);
        for (int i = 0; i < row; i++) {
            byte[] hero = (byte[]) heroList.elementAt(i + k);
            // The highlighted hero's stats are drawn on the right. Troops are stored in tens, so a
            // stored 8 shows as 80.
            if (cursor == (i + k)) {
                drawButton(canvasGraphics, "", x + w / 10 - 3, y + (h - ((GameMenuPage.fontHeight + 1) * 4 + 8)) / 2 + 2 + i * (GameMenuPage.fontHeight + 1), ScreenBase.lineHeight * 3, GameMenuPage.fontHeight + 2 + 1, j, colors[2]);
                canvasGraphics.setColor(colors[2]);
                canvasGraphics.drawString("武力：" + heroStats[hero[0]][1], x + w / 2 - 5, y + 6, 0);
                canvasGraphics.drawString("智力：" + heroStats[hero[0]][0], x + w / 2 - 5, y + 6 + (GameMenuPage.fontHeight + 2), 0);
                canvasGraphics.drawString("兵种：", x + w / 2 - 5, y + 6 + (GameMenuPage.fontHeight + 2) * 2, 0);
                canvasGraphics.drawString("    " + soldierTypes[heroStats[hero[0]][3]], x + w / 2 - 5, y + 6 + (GameMenuPage.fontHeight + 2) * 3, 0);
                canvasGraphics.drawString("兵力：" + (hero[1] * 10), x + w / 2 - 5, y + 6 + (GameMenuPage.fontHeight + 2) * 4, 0);
            }
            canvasGraphics.setColor(colors[2]);
            canvasGraphics.drawString(heroNames[hero[0]], x + w / 10 + 2, y + (h - ((GameMenuPage.fontHeight + 1) * 4 + 8)) / 2 + 4 + i * (GameMenuPage.fontHeight + 1), 0);
        }
    }

    // 绘制暂停菜单（继续 / 保存 / 设置 / 回主菜单）
    public void drawMenuList() {
        // The box is sized for four-character labels. The highlighted row is the one whose index
        // equals menuGroup.
        int w = GameMenuPage.cjkCharWidth * 4 + 10 * 4;
        int h = (GameMenuPage.fontHeight + 4) * 4 + 6 + 8 * 2;
        int x = (ScreenBase.screenWidth - w) / 2;
        int y = 144 - h - 5;

        drawFrame(x, y - 5, w, h + 8);

        for (int i = 0; i < mainMenuItems.length; i++) {
            boolean j = menuGroup != i;

            drawButton(canvasGraphics, mainMenuItems[i],
                           x + 10, y + 8 + i * (GameMenuPage.fontHeight + 4 + 2),
                           GameMenuPage.cjkCharWidth * 4 + 10 * 2, GameMenuPage.fontHeight + 4,
                           j, colors[2]);
        }

        drawBackground();
        drawConfirmBar(this.canvasGraphics, confirmButtons[1], confirmButtons[0]);
    }

    // 绘制消息框（分页文本 + 可选图片）
    public void drawMessage() {
        int w = 166;
        int h = 63;
        int x = (ScreenBase.screenWidth - w) / 2;
        int y = (ScreenBase.screenHeight - 113) / 2;
        drawBackground();

        // A frame with picture and caption is drawn only when one of them is set. The text lines
        // always go in the bottom bar.
        if (infoImage != null || statusText != null) {
            drawFrame(x, y, w - 1, h);
            if (infoImage != null) {
                canvasGraphics.drawImage(infoImage, (ScreenBase.screenWidth - 108) / 2, y + 12, 0);
            }
            if (statusText != null) {
                canvasGraphics.setColor(colors[2]);
                canvasGraphics.drawString(statusText, x + 10 + 6, y + 4, 0);
            }
        }
        int i = 0;
        int boxH = ScreenBase.screenHeight * 3 / 4 - 5;
        if (messageShowing) {
            // Two lines per page, rounded up, so 5 lines give 3 pages. keyPressed pages with this
            // value.
            pageCount = (pageLines.size() + 1) / 2;
            System.out.println(pageCount + " page ");
            for (i = 0; i < 2; i++) {
                canvasGraphics.setColor(colors[2]);
                if ((pageIndex * 2 + i) < pageLines.size()) {
                    canvasGraphics.drawString((String) pageLines.elementAt(pageIndex *
                            2 + i), 10, 156 + i * (GameMenuPage.fontHeight + 1), 0);
                }
            }
            return;
        }

        // Without the blocking message, the popup's messageLines are paged the same way, sharing
        // pageIndex and pageCount.
        if (messageLines != null) {
            pageCount = (messageLines.size() + 1) / 2;
            for (i = 0; i < 2; i++) {
                canvasGraphics.setColor(colors[2]);
                if ((pageIndex * 2 + i) < messageLines.size()) {
                    canvasGraphics.drawString((String) messageLines.elementAt(pageIndex *
                            2 + i), 10, 156 + i * (GameMenuPage.fontHeight + 1), 0);
                }
            }
        }
    }

    // 绘制地图及所有城市标记
    public void drawMap() {
        this.canvasGraphics.drawImage(gateImage, 0, 0, 0);
        // Each city is drawn in its owner's colour, so a change of owner shows on the next frame.
        for (int i = 0; i < cityCount; i++) {
            drawCity(cities[i], cities[i].owner);
        }
    }

    // 绘制单个城市标记
    public void drawCity(Tally cityInfo, int group) {
        // The city's owner selects the fill from cityColors, so owner must stay within 0..2.
        BattleScreen.drawBox(this.canvasGraphics, cityInfo.x, cityInfo.y, 10, 10, cityColors[group], 11384493);
    }

    /**
     * Forces an immediate repaint. loadGenTable calls it so that a frame is drawn while loading
     * continues.
     */
    public void repaintAndFlush() {
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();
        repaintCount++;
    }

    // 绘制底部城市信息面板
    public void drawCityInfo(boolean flag, byte cityNum) {
        // Chooses the city to show. While picking a city (state 5) it is the target, unless flag
        // is set; otherwise it is selectedCity. A cityNum other than -1 overrides both.
        byte curCity = 0;
        if (state == 5 && !flag) {
            curCity = targetCity;
        } else {
            curCity = selectedCity;
        }
        if (cityNum != -1) {
            curCity = cityNum;
        }
        int w = ScreenBase.screenWidth;
        int x = 0;
        int y = 144;

        drawBackground();

        canvasGraphics.setColor(colors[2]);
        this.canvasGraphics.setFont(GameMenuPage.smallFont);
        this.canvasGraphics.drawString(cities[curCity].name, x + 10, y + 5, 0);
        this.canvasGraphics.drawString(messages[MSG_OWNER] + heroNames[lordHeroes[cities[curCity].owner]], x + 7 + 3 * GameMenuPage.cjkCharWidth, y + 5, 0);
        GameMenuPage.arrowSprite.drawAtFrame(this.canvasGraphics, x + 15, y + 21 + 6, (byte) 1);
        GameMenuPage.arrowSprite.drawAtFrame(this.canvasGraphics, x + 15, y + 37 + 6, (byte) 2);
        GameMenuPage.arrowSprite.drawAtFrame(this.canvasGraphics, x + ScreenBase.halfWidth - 10, y + 21 + 6, (byte) 0);
        GameMenuPage.arrowSprite.drawAtFrame(this.canvasGraphics, x + ScreenBase.halfWidth - 10 + 1, y + 37 + 6, (byte) 3);
        // Figures are shown for the player's own selected city on the map, or in the hero view;
        // otherwise asterisks hide them. Heroes show as active over active plus worked. Troops are
        // summed through Tally.sumTroops and shown times 10.
        if ((currentGroup.playerControlled && cities[selectedCity].owner == groupIndex && screenState == 2) || (state == 9)) {
            this.canvasGraphics.drawString("" + cities[curCity].queues[0].size() + "/" + (cities[curCity].queues[0].size() + cities[curCity].queues[1].size()), x + 15 + 22, y + 21 + 4, 0);
            this.canvasGraphics.drawString("" + cities[curCity].development, x + 15 + 22, y + 37 + 4, 0);
            this.canvasGraphics.drawString("" + Tally.sumTroops(cities[curCity].queues[0], cities[curCity].queues[1], 0) * 10, x + ScreenBase.halfWidth + 12, y + 37 + 4, 0);
            this.canvasGraphics.drawString("" + cities[curCity].money, x + ScreenBase.halfWidth + 12, y + 21 + 4, 0);
            if (state != 9) {
                drawButton(this.canvasGraphics, cityLabels[6], ScreenBase.halfWidth + 50, y + 13, GameMenuPage.cjkCharWidth + 6, GameMenuPage.fontHeight * 2 + 4, true, colors[2]);
            }
        } else {
            this.canvasGraphics.drawString("*/*", x + 15 + 22, y + 21 + 4, 0);
            this.canvasGraphics.drawString("**", x + 15 + 22, y + 37 + 4, 0);
            this.canvasGraphics.drawString("**", x + ScreenBase.halfWidth + 12, y + 37 + 4, 0);
            this.canvasGraphics.drawString("**", x + ScreenBase.halfWidth + 12, y + 21 + 4, 0);
        }
    }

    // 绘制当前城市闪烁标记与顶部信息栏（年月 + 城市名称）
    public void drawTopBar() {
        byte curCity = 0;
        if (state != 5) {
            curCity = selectedCity;
        } else {
            curCity = targetCity;
        }
        cityScreenX = cities[curCity].x;
        cityScreenY = cities[curCity].y;

        // On every sixth paint the marker border takes the second colour and blinkPhase resets,
        // which makes the current city's marker flash.
        int color = 16777215;
        if (blinkPhase > 5) {
            color = 11384493;
            blinkPhase = 0;
        }
        blinkPhase++;
        BattleScreen.drawBox(this.canvasGraphics, cityScreenX, cityScreenY, 10, 10, cityColors[cities[curCity].owner], color);
        GameMenuPage.arrowSprite.drawAtFrame(this.canvasGraphics, cityScreenX + 7, cityScreenY + 7, (byte) 9);

        // In the hero view the name box shows the target city, while the marker stays on
        // selectedCity.
        if (state == 9) {
            curCity = targetCity;
        }
        if (screenState != 1 && showInfoPanel) {
            drawBox(this.canvasGraphics, 0, 1, GameMenuPage.cjkCharWidth * 5, GameMenuPage.fontHeight + 4, false);
            drawBox(this.canvasGraphics, GameCanvas.screenWidth - (GameMenuPage.cjkCharWidth * 2 + 8), 1, GameMenuPage.cjkCharWidth * 2 + 8, GameMenuPage.fontHeight + 4, false);
            this.canvasGraphics.setFont(GameMenuPage.smallFont);
            this.canvasGraphics.setColor(colors[1]);
            this.canvasGraphics.drawString(" " + year + dateUnits[0] + month + dateUnits[1], 4, 3, 0);
            this.canvasGraphics.drawString(cities[curCity].name, GameCanvas.screenWidth - (GameMenuPage.cjkCharWidth * 2 + 8) + 4, 3, 0);
        }
    }

    // 绘制命令主菜单（内政 / 军事 / 策略 / 休息）及选中项的子菜单
    public void drawMainMenu() {
        int y = ScreenBase.screenHeight * 3 / 4 - 5;
        drawBackground();
        int menuCur = 0;
        // Six slots, one sixth of the screen wide, hold four items. When the highlighted item is
        // drawn, its sub-menu fills the next slots and i skips two, moving later items right.
        // Example with menuGroup 1: items 0 and 1 take slots 0 and 1, the sub-menu takes slot 2,
        // and items 2 and 3 take slots 4 and 5. Without the skip, the six iterations would index
        // past the four items.
        for (int i = 0; i < topMenuItems.length + 2; i++) {
            boolean j = menuGroup != menuCur;
            drawButton(canvasGraphics, topMenuItems[menuCur], i * ScreenBase.screenWidth / 6 + 5, ScreenBase.screenHeight * 3 / 4 + 5 - 6,
                       GameMenuPage.cjkCharWidth + 6, GameMenuPage.fontHeight * 2 + 4, j, colors[2]);
            if (!j) {
                drawSubMenu(i);
                i = i + 2;
            }
            menuCur = menuCur + 1;
        }
    }

    // 绘制子菜单（选中内政 / 军事 / 策略时显示子项）
    public void drawSubMenu(int i) {
        byte menuCur = menuGroup;
        if (menuCur > 2) {
            return;
        }

        // Sets subMenuCount while drawing, so the sub-menu cursor in handleStateKey wraps at the
        // row count of the menu drawn last. Rest (menuGroup 3) draws nothing and leaves the count
        // unchanged.
        this.subMenuCount = (byte) subMenuItems[menuCur].length;
        for (int g = 0; g < this.subMenuCount; g++) {
            boolean flag = menuItem != g;

            // Three-item menus start one button height higher than two-item menus.
            if (this.subMenuCount > 2) {
                drawButton(canvasGraphics, subMenuItems[menuCur][g],
                           (i + 1) * ScreenBase.screenWidth / 6, 146 + g * (GameMenuPage.fontHeight + 4) - (GameMenuPage.fontHeight + 4),
                           GameMenuPage.cjkCharWidth * 2 + 10 * 2, GameMenuPage.fontHeight + 4, flag, colors[2]);
            } else {
                drawButton(canvasGraphics, subMenuItems[menuCur][g],
                    (i + 1) * ScreenBase.screenWidth / 6, 146 + g * (GameMenuPage.fontHeight + 4),
                    GameMenuPage.cjkCharWidth * 2 + 10 * 2, GameMenuPage.fontHeight + 4, flag, colors[2]);
            }
        }
    }

    // 从 city<编号>.bin 读取城市数据
    static void loadCity(Tally cityInfo, byte cityId) {
        // File layout: UTF name, short x, short y, byte n followed by n neighbour ids, short
        // development, short money, byte owner, byte m followed by m hero ids, then a short of spare soldiers.
        // A continued game stops after the hero ids, because the save supplies heroes and
        // soldiers.
        try {
            InputStream in = GameAppBase.instance.getClass().getResourceAsStream("/city" + cityId + ".bin");
            DataInputStream dis = new DataInputStream(in);

            byte dataLen;
            byte[] data;

            cityInfo.id = cityId;
            cityInfo.name = dis.readUTF();
            cityInfo.x = dis.readShort();
            cityInfo.y = dis.readShort();
            // Neighbour ids are read as raw bytes. -1 marks an empty slot, which pickAdjacentCity
            // and the AI scans skip.
            dataLen = dis.readByte();
            data = new byte[dataLen];
            cityInfo.neighbours = data;
            dis.read(data);
            cityInfo.development = dis.readShort();
            cityInfo.money = dis.readShort();
            cityInfo.owner = dis.readByte();

            dataLen = dis.readByte();
            byte[] group = new byte[dataLen];
            dis.read(group);
            if (!GameMenuPage.continueGame) {
                // A first hero id of -1 marks a city with no heroes, and heroCount becomes 0.
                if (group[0] != -1) {
                    byte[] info;
                    cityInfo.heroCount = (byte) group.length;
                    for (int i = 0; i < group.length; i++) {
                        info = new byte[3];
                        info[0] = group[i];
                        if (cityInfo.owner != 1) {
                            // Each starting record is {hero id, troops, 0}. Troops are 50, or 60
                            // in owner 1 cities.
                            info[1] = 50;
                        } else {
                            info[1] = 60;
                        }
                        info[2] = 0;
                        // Heroes whose heroStats group entry is 3 start free in queue 2 with no
                        // troops; the others start active in queue 0. heroStats must already be
                        // loaded when this runs.
                        if (heroStats[info[0]][2] == 3) {
                            info[1] = 0;
                            cityInfo.queues[2].addElement(info);
                        } else {
                            cityInfo.queues[0].addElement(info);
                        }
                    }
                } else {
                    cityInfo.heroCount = 0;
                }
                cityInfo.soldiers = dis.readShort();
            }

            dis.close();

        } catch (IOException e) {
            System.out.println("loadgen!!!");
            e.printStackTrace();
        }
    }

    // ====== 数据加载 ======

    /**
     * 从 gen.bin 读取武将名称与属性
     */
    public void loadGenTable() {
        try {
            InputStream in = getClass().getResourceAsStream("/gen.bin");
            DataInputStream dis = new DataInputStream(in);

            // Layout: a count byte, then for each hero a UTF name and four stat bytes in heroStats
            // column order. The count is a signed byte, so the table holds at most 127 heroes.
            byte heroCount = dis.readByte();  // 武将总数
            heroNames = new String[heroCount];
            heroStats = new byte[heroCount][4];
            for (int i = 0; i < heroCount; i++) {
                heroNames[i] = dis.readUTF();
                dis.read(heroStats[i]);
            }
            repaintAndFlush();

            dis.close();
            System.out.println("finish");
        } catch (IOException e) {
            System.out.println("loadgen!!!");
            e.printStackTrace();
        }
    }

    // 计算两城市之间的距离（x 坐标差 + y 坐标差 / 48，至少为 1）
    public byte cityDistance(int x1, int y1, int x2, int y2) {
        byte dist = (byte) ((Math.abs(x1 - x2) + Math.abs(y1 - y2) / 48));

        // The result is at least 1. The sum adds the full x difference to the y difference divided
        // by 48: dx 10 and dy 96 give 10 + 2 = 12.
        if (dist == 0) {
            dist = 1;
        }
        return dist;
    }

    // 根据方向按键取相邻城市
    public byte pickAdjacentCity(byte currentIdx, int key) {
        byte cityIdx = currentIdx;
        // Neighbour slots 0 to 3 belong to up, down, left and right. An empty slot (-1) leaves the
        // cursor on the current city.
        switch (key) {
        case GameCanvas.KEY_RIGHT: // 右
            if (cities[currentIdx].neighbours[3] != -1) {
                return cities[currentIdx].neighbours[3];
            }
            break;

        case GameCanvas.KEY_LEFT: // 左
            if (cities[currentIdx].neighbours[2] != -1) {
                return cities[currentIdx].neighbours[2];
            }
            break;

        case GameCanvas.KEY_DOWN: // 下
            if (cities[currentIdx].neighbours[1] != -1) {
                return cities[currentIdx].neighbours[1];
            }
            break;

        case GameCanvas.KEY_UP: // 上
            if (cities[currentIdx].neighbours[0] != -1) {
                return cities[currentIdx].neighbours[0];
            }
            break;

        default:
            break;
        }

        return cityIdx;
    }

    // 绘制带边框的矩形框
    public void drawFrame(int x, int y, int w, int h) {
        GameMenuPage.drawFramedBox(canvasGraphics, x, y, w, h, (byte) 2, (byte) 2);
        // Resets the clip to the whole screen after the framed box, so later drawing is not
        // clipped.
        canvasGraphics.setClip(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
    }

    // 绘制按钮（宽大于高时横排文字，否则竖排）
    public static void drawButton(Graphics g, String txt, int x, int y, int w, int h, boolean flag, int lineColor) {
        g.setFont(GameMenuPage.smallFont);

        drawBox(g, x, y, w, h, flag);
        g.setColor(lineColor);

        // Buttons wider than tall get one line of text. Narrow ones stack one character per line,
        // as the top menu buttons do.
        if (w > h) {
            g.drawString(txt, x + 10, y + 2, 0);
        } else {
            for (int i = 0; i < txt.length(); i++) {
                g.drawString(txt.substring(i, i + 1), x + 3, y + 2 + i * GameMenuPage.fontHeight, 0);
            }
        }
    }

    // 绘制带内框的矩形（选中与否两种配色）
    public static void drawBox(Graphics g, int x, int y, int w, int h, boolean flag) {
        // flag swaps the fill and border colours. Callers pass true for unselected items, so a
        // selected item shows the reversed pair.
        int insideColor = flag ? 9729855 : 6704154;
        int outsideColor = !flag ? 9729855 : 6704154;
        g.setColor(insideColor);
        g.fillRect(x, y, w, h);
        g.setColor(outsideColor);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    // 绘制可选军团列表（左：君主名称，右：说明）
    public void drawGroupSelect() {
        int x = 0;
        int y = ScreenBase.screenHeight / 4;
        int w = ScreenBase.screenWidth / 2;
        int h = (GameMenuPage.fontHeight + 6) * 3 + 16;

        drawFrame(x, y, w, h);
        // The row whose index equals menuGroup is drawn highlighted, and the right frame shows
        // that group's cityTips.
        for (int i = 0; i < groupSlots; i++) {
            drawButton(canvasGraphics, "  " + heroNames[lordHeroes[i]],
                           x + (ScreenBase.screenWidth / 2 - (w * 3 / 4)) / 2, y + i * (GameMenuPage.fontHeight + 6) + 8, w * 3 / 4, GameMenuPage.fontHeight + 4, menuGroup != i, colors[2]);
        }

        drawFrame(x + w, y, w, h);
        canvasGraphics.setColor(16777215);
        this.canvasGraphics.setFont(GameMenuPage.smallFont);
        for (int i = 0; i < cityTips[menuGroup].length; i++) {
            this.canvasGraphics.drawString(cityTips[menuGroup][i], x + w + 6 + 5, y + 12 + i * (GameMenuPage.fontHeight + 1), 0);
        }
    }

    // 绘制所选军团的统计数据
    public void drawGroupStats() {
        int w = ScreenBase.screenWidth;
        int h = ScreenBase.screenHeight / 4;
        int x = 0;
        int y = ScreenBase.screenHeight * 3 / 4 - 5;
        drawBackground();
        GameMenuPage.arrowSprite.drawAtFrame(canvasGraphics, x + 15, y + 11, (byte) 1);
        GameMenuPage.arrowSprite.drawAtFrame(canvasGraphics, x + 15, y + 37, (byte) 2);
        GameMenuPage.arrowSprite.drawAtFrame(canvasGraphics, x + ScreenBase.halfWidth, y + 11, (byte) 0);
        GameMenuPage.arrowSprite.drawAtFrame(canvasGraphics, x + ScreenBase.halfWidth, y + 37, (byte) 3);
        canvasGraphics.setColor(colors[2]);
        this.canvasGraphics.setFont(GameMenuPage.smallFont);
        // Reads the starting totals of the highlighted group. Troop totals are stored in tens, so
        // they are multiplied by 10.
        this.canvasGraphics.drawString("" + groupHeroes[menuGroup], x + 15 + 22, y + 8, 0);
        this.canvasGraphics.drawString("" + groupCities[menuGroup].length, x + 15 + 22, y + 35, 0);
        this.canvasGraphics.drawString("" + groupMoney[menuGroup], x + ScreenBase.halfWidth + 22, y + 8, 0);
        this.canvasGraphics.drawString("" + groupTroops[menuGroup] * 10, x + ScreenBase.halfWidth + 22, y + 35, 0);
    }

    // 绘制滑入中的主面板
    public void drawPanelBackground() {
        int x = 5;
        int y = this.menuBottom;
        int w = (ScreenBase.screenWidth) - x * 2;
        int h = this.panelHeight;
        if (panelX > x) {
            drawFrame(panelX, y, w, h);
        } else {
            panelSliding = false;
            panelX = x;
            drawFrame(panelX, y, w, h);
        }
    }

    // 绘制底部信息栏背景
    public void drawBackground() {
        // The bottom bar runs from y 144 to the screen bottom; most panels and messages draw their
        // text over it.
        int x = 0;
        int y = 144;
        int w = ScreenBase.screenWidth;
        int h = ScreenBase.screenHeight - y;
        drawFrame(x, y, w, h);
    }

    // 绘制本城武将勾选列表（带返回 / 确认 / 选择按钮）
    public void drawAllocation() {
        this.canvasGraphics.setFont(GameMenuPage.smallFont);

        int x = 5;
        int y = 5 + ScreenBase.rowHeight + 6;
        int w = (ScreenBase.screenWidth) - x * 2;
        byte row = this.menuRows;

        drawPanelBackground();
        drawBackground();
        if (panelX > x) {
            return;
        }
        canvasGraphics.setColor(colors[1]);

        for (int i = 0; i < energyLabels.length; i++) {
            if (i != 0) {
                canvasGraphics.drawString(energyLabels[i], x + w / 10 + 15 + w / 4 * i, y + 5, 0);
            } else {
                canvasGraphics.drawString(energyLabels[i], x + w / 10 + 5, y + 5, 0);
            }
        }

        canvasGraphics.setColor(colors[2]);

        // Lists the selected city's active heroes, with a check mark wherever heroChecked is set
        // at the same index.
        if (cities[selectedCity].queues[0].size() <= this.menuRows) {
            row = (byte) cities[selectedCity].queues[0].size();
        } else {
            GameMenuPage.arrowSprite.drawAtFrame(canvasGraphics, 78, 136, (byte) 5);
        }
        byte k = cursor > (row - 1) ? (byte) (cursor - row + 1) : (byte) 0;

        for (int i = 0; i < row; i++) {
            byte[] hero = (byte[]) cities[selectedCity].queues[0].elementAt(i + k);
            if (hero[0] == -1) {
                continue;
            }
            if (cursor == (i + k)) {
                GameMenuPage.drawFramedBox(canvasGraphics, x + w / 10, y + 3 + (i + 1) * ScreenBase.rowHeight, ScreenBase.screenWidth - (x + w / 10) * 2, ScreenBase.rowHeight + 2, (byte) 3, (byte) 3);
            }
            canvasGraphics.setColor(colors[2]);
            canvasGraphics.drawString(heroNames[hero[0]], x + w / 10 + 5, y + 5 + (i + 1) * ScreenBase.rowHeight, 0);
            canvasGraphics.drawString("" + heroStats[hero[0]][1], x + w / 10 + 19 + w / 4, y + 5 + (i + 1) * ScreenBase.rowHeight, 0);
            canvasGraphics.drawString("" + heroStats[hero[0]][0], x + w / 10 + 15 + w / 4 * 2, y + 5 + (i + 1) * ScreenBase.rowHeight, 0);
            if (heroChecked[i + k]) {
                GameMenuPage.arrowSprite.drawAtFrame(canvasGraphics, x + w / 10 - 10, y + 5 + (i + 1) * ScreenBase.rowHeight + 3, (byte) 4);
            }
        }

        int h1 = ScreenBase.screenHeight - ScreenBase.rowHeight - 10;
        this.canvasGraphics.setColor(16777215);
        // In panel 0 the three buttons act, by subChoice, as close, proceed and toggle the check.
        // In panel 10 only the two-button bar is drawn.
        if (state == 0) {
            String[] str = {confirmButtons[1], confirmButtons[0], confirmButtons[2]};

            for (int i = 0; i < 3; i++) {
                boolean j = true;
                if (i == subChoice) {
                    j = false;
                }
                drawButton(this.canvasGraphics, str[i], (GameCanvas.screenWidth - 3 * (GameMenuPage.cjkCharWidth * 2 + 20)) / 2 + i * (GameMenuPage.cjkCharWidth * 2 + 20), h1 + 1, GameMenuPage.cjkCharWidth * 2 + 20, GameMenuPage.fontHeight + 4, j, 16777215);
            }
        } else {
            drawConfirmBar(this.canvasGraphics, confirmButtons[1], confirmButtons[0]);
        }
    }

    // 按方向键循环移动数值（region1：左右，region2：上下，region3：键码 1 / 3）
    public static int moveCursor(int key, int value, int maxValue, boolean region1, boolean region2, boolean region3, int delta) {
        // Each enabled axis moves value by delta and wraps without keeping the remainder: stepping
        // past maxValue - 1 gives 0, and stepping below 0 gives maxValue - 1. Example with
        // maxValue 6 and delta 1: 5 plus RIGHT gives 0. With delta 10, 80 and maxValue 81, RIGHT
        // also gives 0.
        if (region2) {
            switch (key) {
            case GameCanvas.KEY_DOWN: // 下
                value += delta;
                if (value >= maxValue) value = 0;
                break;

            case GameCanvas.KEY_UP: // 上
                value -= delta;
                if (value < 0) value = maxValue - 1;
                break;

            default:
                break;
            }
        }
        if (region1) {
            switch (key) {
            case GameCanvas.KEY_RIGHT:
                value += delta;
                if (value >= maxValue) value = 0;
                break;

            case GameCanvas.KEY_LEFT:
                value -= delta;
                if (value < 0) value = maxValue - 1;
                break;

            default:
                break;
            }
        }
        if (region3) {
            switch (key) {
            case GameCanvas.KEY_ONE:
                value -= delta;
                if (value < 0) value = maxValue - 1;
                break;
            case GameCanvas.KEY_THREE:
                value += delta;
                if (value >= maxValue) value = 0;
                break;

            default:
                break;
            }
        }

        return value;
    }

    // 重置选择状态为默认值
    public void resetSelection() {
        // Returns the command menu to its first item and clears panel values. subMenuOpen and
        // screenState are left for callers to set.
        menuGroup          = 0;
        menuItem           = 0;
        stateDepth         = 0;
        state              = 0;
        cursor             = 0;
        subChoice          = 0;
        totalGain          = 0;
        totalSoldiers      = 0;
        messageLines       = null;
        totalCost          = 0;
        adjustStep         = 0;
    }

    public void drawDebugInfo() {
        // Drawn only in debug mode. The up and down keys in keyPressed move scrollPos.
        if (ScreenBase.gameUtil.debugMode) {
            ScreenBase.gameUtil.graphics.setColor(16711680);
            int i = 0;
            int fh = GameMenuPage.fontHeight;

            ScreenBase.gameUtil.graphics.drawString("武将信息：" + heroStats.length, 5, scrollPos + fh * i++, 20);
            ScreenBase.gameUtil.graphics.drawString("军团信息：" + groups.length, 5, scrollPos + fh * i++, 20);
            ScreenBase.gameUtil.graphics.drawString("城市信息：" + cities.length, 5, scrollPos + fh * i++, 20);
            for (int z = 0; z < cities.length; z++) {
                ScreenBase.gameUtil.graphics.drawString("城市大小：" + z + cities[z].development, 10, scrollPos + fh * i++, 20);
                ScreenBase.gameUtil.graphics.drawString("城市名称：" + z + cities[z].name, 10, scrollPos + fh * i++, 20);
                ScreenBase.gameUtil.graphics.drawString("城市金钱：" + z + cities[z].money, 10, scrollPos + fh * i++, 20);
                ScreenBase.gameUtil.graphics.drawString("士兵数量：" + z + cities[z].soldiers, 10, scrollPos + fh * i++, 20);
                ScreenBase.gameUtil.graphics.drawString("城市规模：" + z + cities[z].owner, 10, scrollPos + fh * i++, 20);
                ScreenBase.gameUtil.graphics.drawString("武将数量：" + z + cities[z].heroCount, 10, scrollPos + fh * i++, 20);
            }

            ScreenBase.gameUtil.graphics.drawString("年：" + year, 2, scrollPos + fh * i++, 20);
            ScreenBase.gameUtil.graphics.drawString("月：" + month, 2, scrollPos + fh * i++, 20);
            ScreenBase.gameUtil.graphics.drawString("？：" + groupIndex, 2, scrollPos + fh * i++, 20);
            ScreenBase.gameUtil.graphics.drawString("？：" + selectedCity, 2, scrollPos + fh * i++, 20);
        }
    }

    /**
     * 将当前游戏数据写入记录库
     */
    public boolean saveGame() {
        // The store is deleted first, so the new record is the only one and gets id 1, which
        // loadGame reads. Returns false when the record could not be written; the store is closed
        // either way.
        RecordStore rs = null;
        try { RecordStore.deleteRecordStore("sanguo"); } catch (Exception ex) {}
        try {
            rs = RecordStore.openRecordStore("sanguo", true);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            System.out.println("1out  ： " + rs.getNumRecords());
            // Record layout, read back field by field by loadGame: the hero count and each hero's
            // group byte; the group count and each group's city ids; the city count, then per city
            // development, money, soldiers as an int, owner, heroCount and queues 0, 1, 3 and 2 as
            // a count plus 3-byte records; then year, month, groupIndex and selectedCity.
            dos.writeByte(heroStats.length);
            for (int i = 0; i < heroStats.length; i++) {
                dos.write(heroStats[i][2]);
            }
            dos.write(groups.length);
            for (int i = 0; i < cities.length; i++) {
                System.out.println("城市 " + cities[i].id);
            }
            for (int i = 0; i < groups.length; i++) {
                dos.writeByte(groups[i].cities.size());
                System.out.println("城市 " + groups[i].cities.size());
                for (int j = 0; j < groups[i].cities.size(); j++) {
                    Tally city = (Tally) groups[i].cities.elementAt(j);
                    System.out.print(city.id + ",");
                    dos.write(city.id);
                }
            }
            dos.writeByte(cities.length);
            for (int i = 0; i < cities.length; i++) {
                dos.writeShort(cities[i].development);
                dos.writeShort(cities[i].money);
                dos.writeInt(cities[i].soldiers);
                dos.write(cities[i].owner);
                dos.write(cities[i].heroCount);
                dos.writeByte(cities[i].queues[0].size());
                for (int j = 0; j < cities[i].queues[0].size(); j++) {
                    // dos.write writes the whole array, so hero records must stay 3 bytes long to
                    // match what loadGame reads.
                    dos.write((byte[]) cities[i].queues[0].elementAt(j));
                }
                dos.writeByte(cities[i].queues[1].size());
                for (int j = 0; j < cities[i].queues[1].size(); j++) {
                    dos.write((byte[]) cities[i].queues[1].elementAt(j));
                }
                dos.writeByte(cities[i].queues[3].size());
                for (int j = 0; j < cities[i].queues[3].size(); j++) {
                    dos.write((byte[]) cities[i].queues[3].elementAt(j));
                }
                dos.writeByte(cities[i].queues[2].size());
                for (int j = 0; j < cities[i].queues[2].size(); j++) {
                    dos.write((byte[]) cities[i].queues[2].elementAt(j));
                }
            }

            dos.writeShort(year);
            dos.writeByte(month);
            System.out.println("m_b_ResponseGroup " + groupIndex);
            // groupIndex is stored as the group that resumes. On load, initGame marks it as the
            // player's group.
            dos.write(groupIndex);
            dos.write(selectedCity);
            byte[] arr = bos.toByteArray();
            dos.close();
            bos.close();

            rs.addRecord(arr, 0, arr.length);
            System.out.println("2********** ： " + rs.getSize());
            System.out.println("");
            rs.closeRecordStore();
        } catch (Exception ex2) {
            try { rs.closeRecordStore(); } catch (Exception ex) {}
            return false;
        }
        return true;
    }

    /**
     * 从存档中读取所有游戏数据
     * @return 存档时的当前军团编号
     */
    public byte loadGame() {
        RecordStore rs = null;
        byte group = 0;
        try {
            // Any failure, such as a missing store, is caught and printed. The method then returns
            // group 0, keeping whatever was read so far.
            rs = RecordStore.openRecordStore("sanguo", false);
            ByteArrayInputStream bias = new ByteArrayInputStream(rs.getRecord(1));
            DataInputStream dis = new DataInputStream(bias);

            byte count = dis.readByte();             // 武将数量
            for (int x = 0; x < count; x++) {
                // Writes into heroStats and cities, so loadGenTable and the city loop in initGame
                // must run first.
                heroStats[x][2] = dis.readByte();    // 武将归属军团
            }
            byte groupTotal = dis.readByte();        // 军团总数
            // Replaces groupCities, which initGame then turns into the group objects.
            groupCities = new byte[groupTotal][];
            for (int x = 0; x < groupTotal; x++) {
                byte status = dis.readByte();        // 该军团城市数
                byte[] ssr = new byte[status];
                for (int h = 0; h < status; h++) {
                    ssr[h] = dis.readByte();         // 各城市编号
                }
                groupCities[x] = ssr;
            }
            byte cityTypes = dis.readByte();         // 城市总数
            System.out.println(cityTypes);

            for (int x = 0; x < cityTypes; x++) {
                cities[x].development = dis.readShort();
                cities[x].money = dis.readShort();
                cities[x].soldiers = dis.readInt();
                cities[x].owner = dis.readByte();
                cities[x].heroCount = dis.readByte();
                byte len = dis.readByte();
                // Queues are read in the order they were written: 0, 1, 3, then 2. Each record
                // becomes a new 3-byte array.
                for (int q = 0; q < len; q++) {
                    byte[] sf = new byte[3];
                    dis.read(sf);
                    cities[x].queues[0].addElement(sf);
                }
                len = dis.readByte();
                for (int q = 0; q < len; q++) {
                    byte[] sf = new byte[3];
                    dis.read(sf);
                    cities[x].queues[1].addElement(sf);
                }
                len = dis.readByte();
                for (int q = 0; q < len; q++) {
                    byte[] sf = new byte[3];
                    dis.read(sf);
                    cities[x].queues[3].addElement(sf);
                }
                len = dis.readByte();
                for (int q = 0; q < len; q++) {
                    byte[] sf = new byte[3];
                    dis.read(sf);
                    cities[x].queues[2].addElement(sf);
                }
            }

            year = dis.readShort();
            month = dis.readByte();
            group = dis.readByte();
            selectedCity = dis.readByte();

            dis.close();
            bias.close();
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return group;
    }

    // 暂停菜单按键处理
    public void handleMenuKey(int keyCode) {
        // Up and down move through the four pause rows, and confirm acts on the highlighted row.
        menuGroup = (byte) moveCursor(keyCode, menuGroup, mainMenuItems.length, false, true, false, 1);

        switch (keyCode) {
        case GameCanvas.KEY_SPECIAL:
        case GameCanvas.KEY_LEFT_SOFT:
            this.screenState = 2;
            break;

        case GameCanvas.KEY_RIGHT_SOFT:
        case GameCanvas.KEY_FIRE:
            switch (menuGroup) {
            case 0: // 继续游戏
                this.screenState = 2;
                break;

            // The saving text is set first, then replaced by the saved text once saveGame returns,
            // or by a failure text when it could not save. startMessage restarts the popup timer.
            case 1: // 保存游戏
                messageLines = GameMenuPage.wrapText(messages[MSG_SAVING], ScreenBase.screenWidth, GameMenuPage.smallFont);
                messageOpen = true;
                ScreenBase.gameUtil.checkExit();
                messageLines = GameMenuPage.wrapText(saveGame() ? messages[MSG_SAVED] : "  保存失败！", ScreenBase.screenWidth, GameMenuPage.smallFont);
                startMessage();
                break;

            case 2: // 游戏设置
                // Copies the current options into the title screen before opening its settings.
                GameCanvas.instance.titleScreen.optionValues[0] = BattleScreen.duelScene;
                GameCanvas.instance.titleScreen.optionValues[1] = GameCanvas.soundEnabled;
                GameCanvas.instance.titleScreen.openSettings();
                break;

            case 3: // 回主菜单
                resetGame();
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }
    }

    /** 退出当前游戏并返回标题画面 */
    public void resetGame() {
        // Drops the static game data so the next start reloads everything from resources and the
        // save. screenState 0 makes tick() run initGame again.
        try {
            GameAppBase.checkSave();
            // Battles, the selection and the static tables are cleared before switching to the
            // title screen. An exception is kept in errorText instead of being thrown.
            battles.removeAllElements();
            screenState = 0;
            turnPending = false;
            resetSelection();
            gateImage  = null;
            for (int i = 0; i < cities.length; i++) {
                cities[i] = null;
            }
            heroStats      = null;
            heroNames  = null;
            groups = null;
            System.gc();
            ScreenBase.gameUtil.currentScreen = ScreenBase.gameUtil.titleScreen;
            GameMenuPage.coverCountdown = 2;
        } catch (Exception e) {
            errorText = e.toString();
        }
    }

    // 目标城市武将查看按键处理
    public boolean handleHeroKey(int keyCode) {
        // Up and down move through heroList. Returning true tells handleStateKey to skip its own
        // back and confirm handling.
        cursor = (short) (byte) moveCursor(keyCode, cursor, heroList.size(), false, true, false, 1);
        System.out.println("   :   " + cursor);

        switch (keyCode) {
        case GameCanvas.KEY_SPECIAL:
        case GameCanvas.KEY_LEFT_SOFT:
            if (state == 9) {
                return true;
            }
            break;

        // Confirm runs the intel command, which marks the acting hero worked, and then clears the
        // selection.
        case GameCanvas.KEY_RIGHT_SOFT:
        case GameCanvas.KEY_FIRE:
            executeCommand();
            resetSelection();
            return true;

        default:
            break;
        }

        return false;
    }

    // 命令菜单按键处理（主菜单选择 + 各面板流程）
    public void handleStateKey(int keyCode) {
        // With a sub-menu open, the panel's own handler runs first. A true return from it means
        // the key was fully handled; panel 6 always returns before the back and confirm handling
        // below.
        if (subMenuOpen) {
            // 当前面板的按键处理
            switch (this.state) {
            case 0:
                if (this.pickCityKey(keyCode, true)) return;
                break;
            case 1:
                moveHeroCursor(keyCode);
                break;
            case 2:
                adjustGrant(keyCode);
                break;
            case 3:
                adjustTroops(keyCode);
                break;
            case 4:
                adjustFund(keyCode);
                break;
            case 5:
                moveCityCursor(keyCode);
                break;
            case 6:
                handleFinishKey(keyCode);
                return;
            case 7:
            case 8:
                if (this.handleMenuCmd(keyCode)) return;
                break;
            case 9:
                if (this.handleHeroKey(keyCode)) return;
                break;
            case 10:
                this.pickCityKey(keyCode, false);
                break;
            default:
                break;
            }

            // 面板前进 / 后退
            switch (keyCode) {
            // Back steps to the previous panel of the stateTable row, or closes the sub-menu from
            // the first panel. Leaving panel 3 empties heroList.
            case GameCanvas.KEY_SPECIAL:
            case GameCanvas.KEY_LEFT_SOFT:
                if (this.stateDepth != 0 && (this.stateDepth != 5 || menuGroup != 2 || this.menuItem != 0)) {
                    if (this.state == 3) {
                        heroList.removeAllElements();
                    }
                    this.cursor = 0;
                    this.stateDepth--;
                    this.state = stateTable[menuGroup][this.menuItem][this.stateDepth];
                    break;
                }
                this.state = 0;
                this.selectedHeroes.removeAllElements();
                subMenuOpen = false;
                return;

            case GameCanvas.KEY_RIGHT_SOFT:
            case GameCanvas.KEY_FIRE:
                // Confirm slides the next panel in, except when leaving the captive list (7).
                if (this.state != 7) {
                    System.out.println("#################xxxx" + this.state);
                    panelSliding = true;
                    panelX = ScreenBase.screenWidth;
                }

                // checkCityEvent checks the panel being left. On failure it has already opened a
                // popup, and the step is cancelled.
                if (this.checkCityEvent(this.state)) return;

                // Leaving the hero pick builds heroList from the checked entries of the city's
                // queues[0], in city order.
                if (this.state == 0) {
                    heroList = new Vector();
                    for (int i = 0; i < cities[this.selectedCity].queues[0].size(); i++) {
                        if (this.heroChecked[i]) {
                            heroList.addElement(cities[this.selectedCity].queues[0].elementAt(i));
                        }
                    }
                    cursor = 0;
                    subChoice = 0;
                }

                // 查看己方城市情报时跳过选将步骤
                if (menuGroup == 2 && menuItem == 0 && this.stateDepth == 0 && cities[this.targetCity].owner == this.groupIndex) {
                    // Intel on one's own city skips the hero pick: depth advances twice, landing
                    // on panel 9, and selectedHero gets the fixed value 127 instead of a pick.
                    this.stateDepth++;
                    this.selectedHero = 127;
                }

                this.stateDepth++;
                this.state = stateTable[menuGroup][this.menuItem][this.stateDepth];

                // Setup for the panel just entered. The city pick starts at selectedCity, and the
                // hero view lists the target's active heroes and then its worked ones.
                if (this.state == 5) {
                    this.targetCity = this.selectedCity;
                } else if (this.state == 9) {
                    heroList = new Vector();
                    for (int i = 0; i < cities[this.targetCity].queues[0].size(); i++) {
                        heroList.addElement(cities[this.targetCity].queues[0].elementAt(i));
                    }
                    for (int i = 0; i < cities[this.targetCity].queues[1].size(); i++) {
                        heroList.addElement(cities[this.targetCity].queues[1].elementAt(i));
                    }
                } else {
                    // Panel 8 needs no setup, so the label update below is skipped.
                    if (this.state == 8) {
                        return;
                    }
                    // The troop panel lists worked heroes first and active ones after, and copies
                    // their troops into troopBuffer. The count total is then taken from the city's
                    // spare soldiers.
                    if (this.state == 3) {
                        heroList = new Vector();
                        for (int i = 0; i < cities[this.selectedCity].queues[1].size(); i++) {
                            heroList.addElement(cities[this.selectedCity].queues[1].elementAt(i));
                        }
                        for (int i = 0; i < cities[this.selectedCity].queues[0].size(); i++) {
                            heroList.addElement(cities[this.selectedCity].queues[0].elementAt(i));
                        }

                        troopBuffer = new byte[heroList.size()];
                        short soldiers = (short) cities[this.selectedCity].soldiers;
                        for (int i = 0; i < troopBuffer.length; i++) {
                            byte[] he = (byte[]) heroList.elementAt(i);
                            troopBuffer[i] = he[1];
                        }
                        this.totalSoldiers = soldiers;
                    } else if (this.state == 2) {
                        adjustStep = 0;
                        this.totalGain = 0;
                        if (menuGroup == 0 && menuItem == 2) {
                            this.minGain = (short) (heroStats[this.selectedHero][0] / 2);
                            this.maxGain = (short) Math.min(2 * heroStats[this.selectedHero][0], cities[this.selectedCity].money);
                            this.totalGain = this.minGain;
                        } else {
                            this.minGain = 0;
                            this.maxGain = cities[this.selectedCity].money;
                        }
                    } else if (this.state == 4) {
                        adjustStep = 0;
                        this.totalSoldiers = 0;
                        this.totalCost = calcSupply(this.selectedHero, cities[this.selectedCity]);
                    } else if (this.state == 6) {
                        executeCommand();
                        return;
                    }
                }
                cursor = 0;
                targetHeroText = null;
                targetHeroText = subMenuItems[menuGroup][menuItem] + stateNames[this.state];
                break;

            default:
                break;
            }
        } else {
            // Left and right move between top items. Up and down move within the sub-menu,
            // wrapping at the subMenuCount of the last paint.
            menuGroup = (byte) moveCursor(keyCode, menuGroup, topMenuItems.length, true, false, false, 1);
            if (menuGroup == 2 && menuItem > 1) {  // 策略只有情报和俘虏两项
                menuItem = 0;
            }
            menuItem = (byte) moveCursor(keyCode, menuItem, subMenuCount, false, true, false, 1);
            switch (keyCode) {
            case GameCanvas.KEY_SPECIAL:
            case GameCanvas.KEY_LEFT_SOFT:
                this.screenState = 2;
                subMenuOpen = false;
                this.resetSelection();
                break;

            case GameCanvas.KEY_RIGHT_SOFT:
            case GameCanvas.KEY_FIRE:
                panelSliding = true;
                panelX = ScreenBase.screenWidth;
                if (menuGroup == 3) {  // 休息：结束本军团回合
                    this.screenState = 2;
                    groupIndex++;

                    // The last group hands over to group 0 and queues the month change. tick()
                    // then runs the AI groups.
                    if (groupIndex == groupSlots) {
                        turnPending = true;
                        groupIndex  = 0;
                    }
                    currentGroup = null;
                    currentGroup = groups[groupIndex];
                    break;
                }
                // heroChecked is sized to the city's active heroes when a command opens, so the
                // pick panel can index it by row.
                heroChecked = new boolean[cities[this.selectedCity].queues[0].size()];
                this.state = stateTable[menuGroup][menuItem][0];
                // A blocked command shows a popup and does not open the sub-menu.
                if (checkCommandAvailable(menuGroup, menuItem)) return;
                this.targetHeroText = null;
                // Intel starts the city cursor on the acting city.
                if (this.state == 5 && menuGroup == 2) {
                    this.targetCity = this.selectedCity;
                }
                subMenuOpen = true;
                break;

            default:
                break;
            }
        }
    }

    // 结果面板按键（翻页，最后一页后关闭菜单）
    public boolean handleFinishKey(int keyCode) {
        switch (keyCode) {
        case GameCanvas.KEY_RIGHT_SOFT:
        case GameCanvas.KEY_FIRE:
            // Pages the same way as the blocking message: the wrap back to 0 closes the result and
            // the sub-menu.
            pageIndex = ++pageIndex >= pageCount ? 0 : pageIndex;
            if (pageIndex != 0) return false;
            this.resetSelection();
            subMenuOpen = false;
            this.stateDepth = 0;
            subMenuOpen = false;
            this.resultShown  = false;
            this.infoImage  = null;
            return false;
        // Other keys return true. handleStateKey returns after this panel either way.
        default:
            return true;
        }
    }

    // 地图选城按键处理
    public void handleCityKey(int keyCode) {
        switch (keyCode) {
        case GameCanvas.KEY_SPECIAL:
        case GameCanvas.KEY_RIGHT_SOFT:
            // The command menu opens only on a city that the player's group owns, during its own
            // turn.
            if (currentGroup.playerControlled && cities[this.selectedCity].owner == this.groupIndex) {
                this.screenState = 3;
            }
            break;
        case GameCanvas.KEY_LEFT_SOFT:
            // menuGroup is reused as the pause-menu cursor, so it starts at the first row.
            menuGroup = 0;
            this.screenState = 4;
            break;

        case GameCanvas.KEY_RIGHT:
        case GameCanvas.KEY_LEFT:
        case GameCanvas.KEY_DOWN:
        case GameCanvas.KEY_UP:
            this.selectedCity = pickAdjacentCity(this.selectedCity, keyCode);
            break;

        default:
            break;
        }
    }

    // 选择军团按键处理
    public void handleGroupKey(int keyCode) {
        menuGroup = (byte) moveCursor(keyCode, menuGroup, groupSlots, false, true, false, 1);
        switch (keyCode) {
        case GameCanvas.KEY_SPECIAL:
        case GameCanvas.KEY_LEFT_SOFT:
            resetGame();
            break;

        case GameCanvas.KEY_RIGHT_SOFT:
        case GameCanvas.KEY_FIRE:
            this.screenState   = 2;
            System.out.println("m_b_MenuFlag****" + menuGroup);
            // Exactly one group ends up player-controlled. menuGroup returns to 0 because the
            // command menu reuses it.
            for (int i = 0; i < groups.length; i++) {
                groups[i].playerControlled = false;
            }
            groups[menuGroup].playerControlled  = true;
            groupIndex  = menuGroup;

            this.screenState = 2;
            currentGroup = groups[groupIndex];
            selectedCity  = ((Tally) currentGroup.cities.firstElement()).id;
            menuGroup = 0;
            System.out.println("m_b_ResponseGroup " + groupIndex);
            break;

        default:
            break;
        }
    }

    // 已选武将列表中上下选择
    public void moveHeroCursor(int keyCode) {
        cursor = (short) (byte) moveCursor(keyCode, cursor, (byte) heroList.size(), false, true, false, 1);
        selectedHero = (byte) cursor;
    }

    // 本城武将列表按键（flag 为真时带返回 / 确认 / 勾选按钮）
    public boolean pickCityKey(int keyCode, boolean flag) {
        cursor = (short) (byte) moveCursor(keyCode, cursor, (byte) cities[this.selectedCity].queues[0].size(), false, true, false, 1);
        // Without buttons (panel 10), the highlighted row's hero id becomes selectedHero directly.
        if (!flag) {
            selectedHero = ((byte[]) cities[this.selectedCity].queues[0].elementAt(cursor))[0];
            return false;
        }
        // Left and right pick one of three buttons. Button 0 closes the sub-menu on a confirm or
        // soft key. Button 1 lets handleStateKey advance or go back. Button 2 toggles the check on
        // the highlighted hero.
        this.subChoice = (byte) moveCursor(keyCode, this.subChoice, 3, true, false, false, 1);
        System.out.println("m_b_MangageMenuFlagW" + this.subChoice);
        switch (this.subChoice) {
        case 0:
            switch (keyCode) {
            case GameCanvas.KEY_LEFT_SOFT:
            case GameCanvas.KEY_RIGHT_SOFT:
            case GameCanvas.KEY_FIRE:
            case 53:
                this.selectedHeroes.removeAllElements();
                this.resetSelection();
                subMenuOpen = false;
                return true;
            // While button 0 is highlighted, every key is consumed here, so handleStateKey never
            // advances from it.
            default:
                return true;
            }
        case 1:
            break;
        case 2:
            switch (keyCode) {
            case GameCanvas.KEY_RIGHT_SOFT:
            case GameCanvas.KEY_FIRE:
            case 53:
                this.heroChecked[cursor] = !this.heroChecked[cursor];
                return true;
            // Other keys on button 2 go on to handleStateKey's back and confirm handling.
            default:
                return false;
            }
        default:
            return true;
        }
        return false;
    }

    // 整备：调整各武将兵力
    public void adjustTroops(int keyCode) {
        cursor = (short) (byte) moveCursor(keyCode, cursor, (byte) heroList.size(), false, true, false, 1);
        // Total from Tally.sumTroops over both hero queues and the spare soldiers. Subtracting
        // every planned value leaves what can still be handed out.
        short soldiers = (short) Tally.sumTroops(cities[this.selectedCity].queues[0], cities[this.selectedCity].queues[1], cities[this.selectedCity].soldiers);
        short add = soldiers;
        short min = 10;
        for (int i = 0; i < troopBuffer.length; i++) {
            soldiers -= troopBuffer[i];
        }
        // The step size is 10 unless fewer soldiers remain, and the highlighted hero can reach its
        // planned value plus what remains, capped at 100. Example: 50 planned with 30 remaining
        // gives a top of 80 in steps of 10; one more step right wraps to 0.
        if (soldiers < min && soldiers > 0) {
            min = soldiers;
        }
        byte max;
        if (soldiers < 0) {
            max = 0;
        } else if (troopBuffer[cursor] + soldiers < 100) {
            max = (byte) (troopBuffer[cursor] + soldiers);
        } else {
            max = 100;
        }
        this.totalSoldiers = soldiers;
        troopBuffer[cursor] = (byte) moveCursor(keyCode, troopBuffer[cursor], max + 1, true, false, false, min);

        // totalSoldiers is recomputed after the move, so the panel shows what is still left to
        // assign.
        for (int i = 0; i < troopBuffer.length; i++) {
            add -= troopBuffer[i];
        }
        this.totalSoldiers = add;
    }

    // 征兵：选择征兵数量（共 6 档）
    public void adjustFund(int keyCode) {
        // Six steps of totalCost / 5, with the last step set to totalCost exactly so that rounding
        // does not lose the top value. The money cost is twice the soldiers. Example: totalCost
        // 200 gives 0, 40, 80, 120, 160 and 200 soldiers, costing up to 400.
        int cost = totalCost / 5;
        adjustStep = (byte) moveCursor(keyCode, adjustStep, 6, true, false, false, 1);
        if (adjustStep == 5) {
            this.totalSoldiers = this.totalCost;
        } else {
            this.totalSoldiers = (short) (cost * adjustStep);
        }
        this.totalGain = (short) (this.totalSoldiers * 2);
    }

    // 选择花费金钱（共 6 档）
    public void adjustGrant(int keyCode) {
        int cost = (this.maxGain - this.minGain) / 5;
        int steps = 6;
        // With no money to spend, the slider stays where it is.
        if (this.maxGain == 0) {
            return;
        }
        adjustStep = (byte) moveCursor(keyCode, adjustStep, steps, true, false, false, 1);
        // The last step uses maxGain exactly. Earlier steps add (maxGain - minGain) / 5 per step
        // to minGain; bounds 40 and 160 give 40, 64, 88, 112, 136, 160.
        if (adjustStep == 5) {
            this.totalGain = this.maxGain;
        } else {
            this.totalGain = (short) (cost * adjustStep + this.minGain);
        }
    }

    // 目标城市选择按键
    public void moveCityCursor(int keyCode) {
        this.targetCity = pickAdjacentCity(this.targetCity, keyCode);
    }

    // 俘虏面板按键（选俘虏 / 招降或斩首）
    public boolean handleMenuCmd(int keyCode) {
        System.out.println("captiaint captian  : " + panelSliding);
        // In the captive list, the highlighted record's id is kept as targetHero.
        if (this.state == 7) {
            cursor = (short) (byte) moveCursor(keyCode, cursor, (byte) cities[this.selectedCity].queues[3].size(), false, true, false, 1);
            this.targetHero = ((byte[]) cities[this.selectedCity].queues[3].elementAt(cursor))[0];
        } else {
            // In the action panel, subChoice 1 beheads at once and skips the recruiter pick.
            // subChoice 0 falls through, so handleStateKey advances to the recruiter pick.
            this.subChoice = (byte) moveCursor(keyCode, this.subChoice, 2, false, true, false, 1);
            switch (keyCode) {
            case GameCanvas.KEY_RIGHT_SOFT:
            case GameCanvas.KEY_FIRE:
                if (this.subChoice == 1) {
                    this.state = 6;
                    this.executeCommand();
                    return true;
                }
                break;
            default:
                break;
            }
        }
        return false;
    }

    // 绘制俘虏列表（带招降 / 斩首按钮）
    public void drawCaptiveList() {
        this.canvasGraphics.setFont(GameMenuPage.smallFont);
        int x = 5;
        int y = 5 + ScreenBase.rowHeight + 6;
        int w = (ScreenBase.screenWidth) - x * 2;
        byte row = this.menuRows;

        drawPanelBackground();
        drawBackground();
        drawConfirmBar(canvasGraphics, confirmButtons[1], confirmButtons[0]);
        if (panelX > x) {
            return;
        }
        canvasGraphics.setColor(colors[1]);
        for (int i = 0; i < energyLabels.length; i++) {
            if (i != 0) {
                canvasGraphics.drawString(energyLabels[i], x + w / 10 + 10 + w / 4 * i, y + 5, 0);
            } else {
                canvasGraphics.drawString(energyLabels[i], x + w / 10 + w / 4 * i + 2, y + 5, 0);
            }
        }
        canvasGraphics.setColor(colors[2]);
        if (cities[selectedCity].queues[3].size() < this.menuRows) {
            row = (byte) cities[selectedCity].queues[3].size();
        }
        byte k = cursor > (row - 1) ? (byte) (cursor - row + 1) : (byte) 0;
        for (int i = 0; i < row; i++) {
            byte[] hero = (byte[]) cities[selectedCity].queues[3].elementAt(i + k);
            if (hero[0] != -1) {
                if (cursor == (i + k)) {
                    // Drawing also stores the highlighted captive's id in selectedHero.
                    selectedHero = hero[0];
                    GameMenuPage.drawFramedBox(canvasGraphics, x + w / 10, y + 5 + (i + 1) * ScreenBase.rowHeight, ScreenBase.screenWidth - (x + w / 10) * 2, ScreenBase.rowHeight, (byte) 3, (byte) 3);
                    // In the action panel the two buttons appear beside the highlighted captive,
                    // and subChoice selects which one is highlighted.
                    if (state == 8) {
                        drawButton(canvasGraphics, "招", ScreenBase.screenWidth * 3 / 4, y + 5 + (i + 1) * (GameMenuPage.fontHeight + 2), GameMenuPage.cjkCharWidth + 20, GameMenuPage.fontHeight + 4, subChoice == 1, 16777215);
                        drawButton(canvasGraphics, "斩", ScreenBase.screenWidth * 3 / 4, y + 5 + (i + 2) * (GameMenuPage.fontHeight + 2), GameMenuPage.cjkCharWidth + 20, GameMenuPage.fontHeight + 4, subChoice == 0, 16777215);
                    }
                }
                canvasGraphics.setColor(colors[2]);
                canvasGraphics.drawString(heroNames[hero[0]], x + w / 10 + 2, y + 5 + (i + 1) * ScreenBase.rowHeight, 0);
                canvasGraphics.drawString("" + heroStats[hero[0]][1], x + w / 10 + w / 4 + 10 + 4, y + 5 + (i + 1) * ScreenBase.rowHeight, 0);
                canvasGraphics.drawString("" + heroStats[hero[0]][0], x + w / 10 + w / 2 + 10, y + 5 + (i + 1) * ScreenBase.rowHeight, 0);
            }
        }
    }

    // 绘制征兵数量滑条
    public void drawRecruitSlider() {
        int w = 166;
        int h = ScreenBase.screenHeight / 3;
        int x = (ScreenBase.screenWidth - w) / 2;
        int y = (ScreenBase.screenWidth - h) / 2;
        drawFrame(x, y, w, h);
        drawBackground();
        drawConfirmBar(canvasGraphics, confirmButtons[1], confirmButtons[0]);
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(x + w / 4, y + h / 3, w / 2, 5);
        canvasGraphics.setColor(10053171);
        canvasGraphics.fillRect(x + w / 4, y + h / 3 + 1, w / 2, 3);
        canvasGraphics.setColor(16764057);
        canvasGraphics.fillRect(x + w / 4 + 1, y + h / 3 + 2, w / 2 - 2, 1);
        // The marker moves 15 px per step along the bar. Amounts are shown times 10, and totalGain
        // is the money cost.
        GameMenuPage.arrowSprite.drawAtFrame(canvasGraphics, x + w / 4 + adjustStep * 15, y + h / 3 - 2, (byte) 4);
        drawButton(canvasGraphics, "" + totalSoldiers * 10, x + w / 3, y + h * 2 / 3 - 10, w / 3, GameMenuPage.fontHeight + 4, true, colors[2]);
        canvasGraphics.setColor(colors[1]);
        canvasGraphics.drawString("" + totalCost * 10, x + w * 3 / 4 + 5, y + h / 3 - 3, 20);
        canvasGraphics.drawString("0", x + w / 4 - 5, y + h / 3 - 3, 24);
        canvasGraphics.setColor(colors[2]);
        canvasGraphics.drawString(messages[MSG_COST] + totalGain, 50, 150, 20);
    }

    // 绘制金钱数量滑条
    public void drawMoneySlider() {
        int w = 166;
        int h = ScreenBase.screenHeight / 3;
        int x = (ScreenBase.screenWidth - w) / 2;
        int y = (ScreenBase.screenWidth - h) / 2;
        drawFrame(x, y, w, h);
        drawBackground();
        drawConfirmBar(canvasGraphics, confirmButtons[1], confirmButtons[0]);
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(x + w / 4, y + h / 3, w / 2, 5);
        canvasGraphics.setColor(10053171);
        canvasGraphics.fillRect(x + w / 4, y + h / 3 + 1, w / 2, 3);
        canvasGraphics.setColor(16764057);
        canvasGraphics.fillRect(x + w / 4 + 1, y + h / 3 + 2, w / 2 - 2, 1);
        System.out.println("####" + totalCost);
        GameMenuPage.arrowSprite.drawAtFrame(canvasGraphics, x + w / 4 + adjustStep * 15, y + h / 3 - 2, (byte) 4);
        System.out.println("m_b_MangageMenuFlag  " + cursor);
        drawButton(canvasGraphics, "" + totalGain, x + w / 3, y + h * 2 / 3 - 10, w / 3, GameMenuPage.fontHeight + 4, false, colors[2]);
        canvasGraphics.setColor(colors[1]);
        // The labels show the slider's two bounds at its ends.
        canvasGraphics.drawString("" + maxGain, x + w * 3 / 4 + 5, y + h / 3 - 3, 20);
        canvasGraphics.drawString("" + minGain, x + w / 4 - 5, y + h / 3 - 3, 24);
    }

    // 绘制已选武将列表（武将 / 兵种 / 兵力）
    public void drawRecruit() {
        this.canvasGraphics.setFont(GameMenuPage.smallFont);
        int x = 5;
        int y = 5 + ScreenBase.rowHeight + 6;
        int w = (ScreenBase.screenWidth) - x * 2;
        byte row = this.menuRows;

        drawPanelBackground();
        drawBackground();

        drawConfirmBar(canvasGraphics, confirmButtons[1], confirmButtons[0]);
        if (panelX > x) {
            return;
        }
        canvasGraphics.setColor(colors[1]);

        for (int i = 0; i < recruitLabels.length; i++) {
            canvasGraphics.drawString(recruitLabels[i], x + w / 10 + 10 + (w / 4 + 8) * i - 10, y + 5, 0);
        }

        canvasGraphics.setColor(colors[2]);
        // Lists heroList with troop type and troops times 10.
        if (heroList.size() <= this.menuRows) {
            row = (byte) heroList.size();
        } else {
            GameMenuPage.arrowSprite.drawAtFrame(canvasGraphics, 78, 136, (byte) 5);
        }

        byte k = cursor > (row - 1) ? (byte) (cursor - row + 1) : (byte) 0;

        for (int i = 0; i < row; i++) {
            byte[] hero = (byte[]) heroList.elementAt(i + k);
            if (cursor == (i + k)) {
                GameMenuPage.drawFramedBox(canvasGraphics, x + w / 10 - 2, y + 5 + (i + 1) * ScreenBase.rowHeight - 2, ScreenBase.screenWidth - (x + w / 10) * 2 + 7, ScreenBase.rowHeight, (byte) 3, (byte) 3);
            }
            canvasGraphics.setColor(colors[2]);
            canvasGraphics.drawString(heroNames[hero[0]], x + w / 10, y + 5 + (i + 1) * ScreenBase.rowHeight, 0);
            canvasGraphics.drawString(soldierTypes[heroStats[hero[0]][3]], x + w / 10 + w / 4 + 8, y + 5 + (i + 1) * ScreenBase.rowHeight, 0);
            canvasGraphics.drawString("" + hero[1] * 10, x + w / 10 + w / 2 + 16, y + 5 + (i + 1) * ScreenBase.rowHeight, 0);
        }
    }

    // 绘制整备面板（各武将兵力分配）
    public void drawAdjust() {
        this.canvasGraphics.setFont(GameMenuPage.smallFont);
        int x = 5;
        int y = 5 + ScreenBase.rowHeight + 6;
        int w = (ScreenBase.screenWidth) - x * 2;
        byte row = this.menuRows;
        drawPanelBackground();
        drawBackground();
        drawConfirmBar(canvasGraphics, confirmButtons[1], confirmButtons[0]);

        if (panelX > x) {
            return;
        }
        canvasGraphics.setColor(colors[1]);

        for (int i = 0; i < supplyLabels.length; i++) {
            canvasGraphics.drawString(supplyLabels[i], x + w / 12 + 5 + (w / 4 + 6) * i, y + 5, 0);
        }

        if (heroList.size() < this.menuRows) {
            row = (byte) heroList.size();
        }
        byte k = cursor > (row - 1) ? (byte) (cursor - row + 1) : (byte) 0;

        canvasGraphics.setColor(colors[2]);

        for (int i = 0; i < row; i++) {
            byte[] hero = (byte[]) heroList.elementAt(i + k);
            if (cursor == (i + k)) {
                GameMenuPage.drawFramedBox(canvasGraphics, x + w / 14 - 2, y + 3 + (i + 1) * ScreenBase.rowHeight, ScreenBase.screenWidth - (x + w / 12) * 2 + 5, ScreenBase.rowHeight + 3, (byte) 3, (byte) 3);
            }
            if (cursor == (i + k)) {
                GameMenuPage.arrowSprite.drawAtFrame(canvasGraphics, x + w / 12 + w / 4 * 2 + 15, y + 5 + (i + 1) * ScreenBase.rowHeight + 2, (byte) 7);
                GameMenuPage.arrowSprite.drawAtFrame(canvasGraphics, x + w / 12 + w / 4 * 2 + ScreenBase.lineHeight * 2 + 24, y + 5 + (i + 1) * ScreenBase.rowHeight + 2, (byte) 8);
                drawButton(canvasGraphics, "", x + w / 12 + w / 4 * 2 + 22, y + 5 + (i + 1) * ScreenBase.rowHeight - 2, ScreenBase.lineHeight * 2, ScreenBase.rowHeight, false, colors[2]);
            }
            canvasGraphics.setColor(colors[2]);
            canvasGraphics.drawString(heroNames[hero[0]], x + 1 + w / 13, y + 5 + (i + 1) * ScreenBase.rowHeight, 0);
            canvasGraphics.drawString(soldierTypes[heroStats[hero[0]][3]], x + w / 12 + 6 + w / 4, y + 5 + (i + 1) * ScreenBase.rowHeight, 0);
            // Values come from troopBuffer, the planned troops, not from the hero records.
            canvasGraphics.drawString("" + troopBuffer[i + k] * 10, x + w / 12 + w / 4 * 2 + 55, y + 5 + (i + 1) * ScreenBase.rowHeight, 24);
        }

        canvasGraphics.drawString("剩余兵数：" + totalSoldiers * 10, 45, 150, 20);
    }

    // 绘制底部返回 / 确认按钮栏
    public static void drawConfirmBar(Graphics g, String left, String right) {
        int barY = ScreenBase.screenHeight - GameMenuPage.fontHeight - 10;
        g.setColor(16777215);
        // Either label can be null to leave that button out.
        if (left != null) {
            drawButton(g, left, 8, barY + 1, ScreenBase.screenWidth * 3 / 10, GameMenuPage.fontHeight + 4, false, 16777215);
        }
        if (right != null) {
            drawButton(g, right, ScreenBase.screenWidth - GameMenuPage.cjkCharWidth * 4, barY + 1, ScreenBase.screenWidth * 3 / 10, GameMenuPage.fontHeight + 4, false, 16777215);
        }
    }

    // 执行玩家选定的命令并生成结果消息
    public void executeCommand() {
        // Runs the command chosen by menuGroup and menuItem with the values the panels left
        // behind: heroChecked, heroList, selectedHero, targetCity, totalGain and the others. It
        // writes the result text to messageLines and moves the acting hero from queue 0 to queue
        // 1.
        if (menuGroup == 0) {
            switch (menuItem) {
            case 0: // 移动
                // Checked heroes move to the target's worked queue, taking totalGain money with
                // them.
                transferTroops(selectedCity, targetCity, totalGain);
                this.state = 6;
                this.messageLines = GameMenuPage.wrapText(messages[MSG_MOVED_TO] + cities[this.targetCity].name, ScreenBase.screenWidth, GameMenuPage.smallFont);
                this.infoImage = GameCanvas.loadImage("info0");
                GameCanvas.playSound(SFX_VICTORY);
                break;

            case 1: { // 搜索
                this.infoImage = GameCanvas.loadImage("info1");
                String string = "";
                // pickBestHero both rolls the outcome and applies it. Its return code selects the
                // message, and totalGain or totalSoldiers carry the amount.
                byte result = pickBestHero(selectedHero, selectedCity, selectedCity);

                switch (result) {
                case 0:
                    this.messageLines = GameMenuPage.wrapText(heroNames[selectedHero] + " :\n" + messages[MSG_FOUND_HERO] + heroNames[preferredTarget[0]] + messages[MSG_HERO_JOINED], ScreenBase.screenWidth, GameMenuPage.smallFont);
                    GameCanvas.playSound(SFX_VICTORY);
                    break;
                case 1:
                    this.messageLines = GameMenuPage.wrapText(heroNames[selectedHero] + " :\n" + messages[MSG_FOUND_HERO] + heroNames[preferredTarget[0]] + messages[MSG_HERO_REFUSED], ScreenBase.screenWidth, GameMenuPage.smallFont);
                    GameCanvas.playSound(SFX_ALERT);
                    break;
                case 2:
                    this.messageLines = GameMenuPage.wrapText(buildMessage(selectedHero, NO_CITY, (byte) 14) + totalGain, ScreenBase.screenWidth, GameMenuPage.smallFont);
                    GameCanvas.playSound(SFX_VICTORY);
                    break;
                case 3:
                    this.messageLines = GameMenuPage.wrapText(buildMessage(selectedHero, NO_CITY, (byte) 13) + totalSoldiers * 10, ScreenBase.screenWidth, GameMenuPage.smallFont);
                    GameCanvas.playSound(SFX_VICTORY);
                    break;
                case 4:
                    this.messageLines = GameMenuPage.wrapText(buildMessage(selectedHero, NO_CITY, (byte) 12) + totalGain, ScreenBase.screenWidth, GameMenuPage.smallFont);
                    GameCanvas.playSound(SFX_ALERT);
                    break;
                case 5:
                    this.messageLines = GameMenuPage.wrapText(buildMessage(selectedHero, NO_CITY, (byte) 15), ScreenBase.screenWidth, GameMenuPage.smallFont);
                    GameCanvas.playSound(SFX_ALERT);
                    break;
                default:
                    break;
                }
                // The searcher is marked worked whatever the outcome.
                applyCityGain(selectedHero, selectedCity, selectedCity, (byte) 0, (byte) 1);
                break;
            }

            case 2: // 开发
                this.infoImage = GameCanvas.loadImage("info2");
                // developCity applies the gain and the spending, and returns the development
                // added, which ends the message.
                this.messageLines = GameMenuPage.wrapText(buildMessage(selectedHero, NO_CITY, MSG_DEVELOP) + developCity(this.selectedHero, cities[this.selectedCity], this.totalGain), ScreenBase.screenWidth, GameMenuPage.smallFont);
                applyCityGain(this.selectedHero, this.selectedCity, this.selectedCity, (byte) 0, (byte) 1);
                GameCanvas.playSound(SFX_VICTORY);
                break;

            default:
                break;
            }
        } else if (menuGroup == 2) {
            switch (menuItem) {
            case 0: // 情报
                applyCityGain(selectedHero, selectedCity, this.selectedCity, (byte) 0, (byte) 1);
                subMenuOpen = false;
                break;
            case 1: // 俘虏
                // subChoice 1 is the behead action. Otherwise tryCapture rolls recruitment, and a
                // successful recruit has already been moved to the worked queue.
                if (subChoice == 1) { // 斩首
                    this.messageLines = GameMenuPage.wrapText(buildMessage(this.targetHero, NO_CITY, MSG_EXECUTED), ScreenBase.screenWidth, GameMenuPage.smallFont);
                    System.out.println("俘虏武将斩首：" + heroNames[selectedHero]);
                    // toQueue 4 removes the captive from queue 3 without placing it anywhere.
                    applyCityGain(this.targetHero, this.selectedCity, this.selectedCity, (byte) 3, (byte) 4);
                    GameCanvas.playSound(SFX_ALERT);
                } else if (tryCapture(this.selectedHero, this.targetHero, this.selectedCity) == 1) {
                    this.messageLines = GameMenuPage.wrapText(buildMessage(this.selectedHero, this.targetHero, (byte) 36), ScreenBase.screenWidth, GameMenuPage.smallFont);
                    applyCityGain(this.targetHero, this.selectedCity, this.selectedCity, (byte) 3, (byte) 1);
                    GameCanvas.playSound(SFX_VICTORY);
                } else {
                    this.messageLines = GameMenuPage.wrapText(buildMessage(this.selectedHero, this.targetHero, (byte) 35), ScreenBase.screenWidth, GameMenuPage.smallFont);
                    GameCanvas.playSound(SFX_ALERT);
                }

                applyCityGain(this.selectedHero, this.selectedCity, this.selectedCity, (byte) 0, (byte) 1);
                break;
            default:
                break;
            }
        } else if (menuGroup == 1) {
            switch (menuItem) {
            case 0: // 战争
                System.out.println("m_b_ResponseCity" + this.selectedCity + "   : " + this.targetCity);
                // Builds the attacking and defending armies. The battle itself runs from tick(),
                // so no result panel is set up here.
                moveGroup(this.selectedCity, this.targetCity, totalGain, true);
                ((UnitState) battles.firstElement()).pickedLeader = this.selectedHero;
                return;
            case 1: // 征兵
                // Conscription spends totalGain, which adjustFund set to twice the soldiers added.
                cities[this.selectedCity].money -= this.totalGain;
                cities[this.selectedCity].soldiers += this.totalSoldiers;
                this.infoImage = GameCanvas.loadImage("info4");
                this.messageLines = GameMenuPage.wrapText(buildMessage(this.selectedHero, NO_CITY, (byte) 16) + this.totalSoldiers * 10, ScreenBase.screenWidth, GameMenuPage.smallFont);
                applyCityGain(this.selectedHero, this.selectedCity, this.selectedCity, (byte) 0, (byte) 1);
                GameCanvas.playSound(SFX_VICTORY);
                break;
            case 2: // 整备
                // heroList holds the city's own records, so writing troopBuffer into them changes
                // the heroes directly. What is left becomes the city's spare soldiers.
                for (int i = 0; i < heroList.size(); i++) {
                    byte[] hero = (byte[]) heroList.elementAt(i);
                    hero[1] = troopBuffer[i];
                }
                cities[this.selectedCity].soldiers = this.totalSoldiers;
                this.infoImage = GameCanvas.loadImage("info3");
                this.messageLines = GameMenuPage.wrapText(buildMessage(NO_CITY, NO_CITY, (byte) 17), ScreenBase.screenWidth, GameMenuPage.smallFont);
                applyCityGain(this.selectedHero, this.selectedCity, this.selectedCity, (byte) 0, (byte) 1);
                GameCanvas.playSound(SFX_VICTORY);
                break;
            default:
                break;
            }
        }
        // Fields read by the result panel and by the popup timer.
        this.resultShown   = true;
        this.targetHeroText    = null;
        this.messageTimer    = 0L;
        adjustStep     = 0;
    }

    // 开发城市：按武将智力增加开发度（上限 1000）并扣除金钱
    public short developCity(byte hero, Tally city, short amount) {
        // The gain is amount / 5 scaled by (intelligence + 40) / 100, in integer steps. Example:
        // 160 spent with intelligence 80 gives 40 × 160 / 200 = 32, then 32 × 120 / 100 = 38.
        short de = (short) (40 * amount / 200 * (heroStats[hero][0] + 40) / 100);
        city.development += de;
        if (city.development > 1000) {
            city.development = 1000;
        }
        city.money -= amount;
        return de;
    }

    // 计算可征兵数（受城市开发度、武将智力与现有金钱限制）
    public short calcSupply(byte hero, Tally city) {
        // (development + 500) / 500 is 1 below 500, 2 from 500 to 999, and 3 at 1000; it is multiplied by
        // (intelligence + 40). Example: development 600 and intelligence 60 give 2 * 100 = 200.
        short de = (short) ((city.development + 500) / 500 * (heroStats[hero][0] + 40));
        System.out.println("amont  : " + de);
        System.out.println("  " + city.money);
        // When money cannot cover twice the result, the result drops to half the money, so at two
        // money per soldier the cost stays within the money. Example: a result of 200 needs 400,
        // so with 300 money it returns 150.
        if (city.money <= de / 5 * 10) {
            System.out.println("返回 " + (city.money * 5 / 10));
            return (short) (city.money * 5 / 10);
        }
        return de;
    }

    // 将勾选的武将与金钱从一座城市移往另一座城市
    public void transferTroops(byte fromCity, byte toCity, short amount) {
        // Rebuilds the source's queue 0 from the unchecked heroes and puts the checked ones in the
        // target's queue 1, so moved heroes cannot act again until growCities returns them.
        // heroChecked must be indexed like the source's queue 0.
        Vector queue = new Vector();
        for (int i = 0; i < cities[fromCity].queues[0].size(); i++) {
            if (!heroChecked[i]) {
                queue.addElement(cities[fromCity].queues[0].elementAt(i));
            } else {
                cities[toCity].queues[1].addElement(cities[fromCity].queues[0].elementAt(i));
            }
        }
        cities[fromCity].queues[0] = queue;
        // The money moves with them, and the target's money is capped at 10000.
        cities[fromCity].money -= amount;
        cities[toCity].money += amount;
        if (cities[toCity].money > 10000) {
            cities[toCity].money = 10000;
        }
    }

    // 招降俘虏：成功返回 1，失败返回 2
    public byte tryCapture(byte hero, byte captive, byte city) {
        // Success chance: the recruiter's intelligence × (300 - captive intelligence - captive
        // force) / 600, compared with GameCanvas.randomRange(0, 100). Example: intelligence 90
        // against a captive with 70 and 80 gives 22. On success the captive moves from queue 3 to
        // queue 1 and joins the acting group.
        if (heroStats[hero][0] * (300 - (heroStats[captive][0] + heroStats[captive][1])) / 600 > GameCanvas.randomRange(0, 100)) {
            this.applyCityGain(captive, city, city, (byte) 3, (byte) 1);
            heroStats[captive][2] = groupIndex;
            System.out.println("招降一个俘虏!");
            return 1;
        }
        return 2;
    }

    // 拼接结果消息（可选的武将名 + 可选的第二武将名 + 消息文本）
    public String buildMessage(byte hero, byte event, byte type) {
        String string = "";
        System.out.println(hero + "    " + event + "    " + type);
        // NO_CITY in either name slot leaves that name out, and a hero name is followed by a colon
        // and a line break. Example: (5, NO_CITY, MSG_DEVELOP) gives hero 5's name, ":\n", then
        // messages[MSG_DEVELOP]. A type past the end of messages adds nothing.
        if (hero != NO_CITY && hero < heroStats.length) {
            string += heroNames[hero] + ":\n";
        }
        if (event == NO_CITY && type < messages.length) {
            string += messages[type];
        } else if (type < messages.length && event != NO_CITY) {
            string += heroNames[event] + messages[type];
        }

        return string;
    }

    // 搜索：招募在野武将，或获得金钱 / 士兵，或遭遇强盗
    public byte pickBestHero(byte hero, byte city, byte searchCity) {
        int freeCount = cities[searchCity].queues[2].size();
        // Outcomes in order: a search for a free hero, tried when intelligence reaches a roll
        // below 100 and queue 2 is not empty. Failing that: money for force-leaning heroes,
        // soldiers for intelligence-leaning ones, a robbery on a further random chance, or
        // nothing.
        if (heroStats[hero][0] >= GameCanvas.randomBelow(100) && freeCount > 0) {
            if (freeCount == 1) {
                preferredTarget = (byte[]) cities[searchCity].queues[2].firstElement();
            } else {
                // With several free heroes, one is picked weighted by intelligence + force.
                // Example with weights 100 and 150: a roll from 0 to 99 picks the first, a roll
                // from 100 to 250 the second.
                int total = 0;
                for (int i = 0; i < cities[searchCity].queues[2].size(); i++) {
                    byte[] free = (byte[]) cities[searchCity].queues[2].elementAt(i);
                    total += heroStats[free[0]][0] + heroStats[free[0]][1];
                }
                int roll = GameCanvas.randomRange(0, total);
                int acc = 0;
                for (int i = 0; i < cities[searchCity].queues[2].size(); i++) {
                    byte[] free = (byte[]) cities[searchCity].queues[2].elementAt(i);
                    int weight = heroStats[free[0]][0] + heroStats[free[0]][1];
                    if (roll >= acc && roll <= acc + weight) {
                        preferredTarget = (byte[]) cities[searchCity].queues[2].elementAt(i);
                    }
                    acc += weight;
                }
            }
            if (preferredTarget == null) {
                return 1;
            }
            // Recruit chance: intelligence × (300 - target intelligence - target force) / 300,
            // compared with GameCanvas.randomRange(0, 100). Example: intelligence 80 and a target
            // with 150 in total give 40. A recruit moves from queue 2 to queue 1 and joins
            // groupIndex.
            if (heroStats[hero][0] * (300 - (heroStats[preferredTarget[0]][0] + heroStats[preferredTarget[0]][1])) / 300 > GameCanvas.randomRange(0, 100)) {
                System.out.println(" 搜索到的武将 ： " + heroNames[hero] + " : " + city);
                applyCityGain(preferredTarget[0], city, city, (byte) 2, (byte) 1);
                heroStats[preferredTarget[0]][2] = groupIndex;
                return 0;
            }
            return 1;
        }
        // Money, soldiers and losses go to selectedCity. runAiCity sets selectedCity to the acting
        // city first, so AI searches change that city. Example gift: force 90 gives
        // randomRange(70, 110) / 2, roughly 35 to 55.
        if (heroStats[hero][0] < heroStats[hero][1] && heroStats[hero][1] < GameCanvas.randomRange(0, 150)) {
            totalGain = (short) (GameCanvas.randomRange(heroStats[hero][1] - 20, heroStats[hero][1] + 20) / 2);
            cities[selectedCity].money += totalGain;
            if (cities[selectedCity].money > 10000) {
                cities[selectedCity].money = 10000;
            }
            return 2;
        }
        if (heroStats[hero][0] > heroStats[hero][1] && heroStats[hero][1] < GameCanvas.randomRange(0, 150)) {
            // Soldiers found: randomRange(intelligence - 20, intelligence + 20) / 12, so
            // intelligence 80 gives about 5, shown as 50.
            totalSoldiers = (short) (GameCanvas.randomRange(heroStats[hero][0] - 20, heroStats[hero][0] + 20) / 12);
            cities[selectedCity].soldiers += totalSoldiers;
            return 3;
        }
        if (GameCanvas.randomIs(2)) {
            // The robbery loss falls with force: force 60 loses randomRange(40, 90). Money does
            // not go below 0.
            totalGain = (short) GameCanvas.randomRange(100 - heroStats[hero][1], 150 - heroStats[hero][1]);
            cities[selectedCity].money -= totalGain;
            if (cities[selectedCity].money < 0) {
                cities[selectedCity].money = 0;
            }
            return 4;
        }
        return 5;
    }

    public void markHeroUsed(byte hero, byte city) {}

    // 组建出征部队；selectedOnly 为真时派出勾选武将，并为目标城市组建守军
    public void moveGroup(byte fromCity, byte toCity, short funds, boolean selectedOnly) {
        byte[] route = new byte[2];
        route[0] = fromCity;
        route[1] = toCity;
        UnitState army;
        // For the attacker, checked heroes leave the source's queue 0, and the army uses heroList,
        // which the caller built from the same checked entries.
        if (selectedOnly) {
            System.out.println("工作武将" + cities[fromCity].queues[0].size());
            Vector rest = new Vector();
            for (int i = 0; i < cities[fromCity].queues[0].size(); i++) {
                if (!heroChecked[i]) {
                    rest.addElement(cities[fromCity].queues[0].elementAt(i));
                }
            }
            System.out.println("剩余的 : " + rest.size());
            cities[fromCity].queues[0] = rest;
            System.out.println("派走的 : " + heroList.size());
            army = new UnitState(heroList);
        } else {
            // 守军最多 10 名武将，其余留在城中
            Vector defenders = new Vector();
            Vector idle = new Vector();
            Vector worked = new Vector();
            int count = 0;
            // Defenders come from queue 0 first, then from queue 1. From the 11th hero on, records
            // stay in the city, each in its own queue.
            for (int i = 0; i < cities[fromCity].queues[0].size(); i++) {
                if (++count > 10) {
                    idle.addElement(cities[fromCity].queues[0].elementAt(i));
                } else {
                    defenders.addElement(cities[fromCity].queues[0].elementAt(i));
                }
            }
            for (int i = 0; i < cities[fromCity].queues[1].size(); i++) {
                if (++count > 10) {
                    worked.addElement(cities[fromCity].queues[1].elementAt(i));
                } else {
                    defenders.addElement(cities[fromCity].queues[1].elementAt(i));
                }
            }
            army = new UnitState(defenders);
            cities[fromCity].queues[0] = idle;
            cities[fromCity].queues[1] = worked;
        }
        army.fromCity = fromCity;
        army.toCity = toCity;
        army.money = funds;
        army.owner = cities[fromCity].owner;
        army.fallbackCity = -1;
        // fallbackCity is the first other city of the same owner, or -1 if there is none.
        // settleBattle sends a defeated defender there.
        for (int i = 0; i < cities.length; i++) {
            if (i != fromCity && cities[i].owner == cities[fromCity].owner) {
                army.fallbackCity = (byte) i;
                break;
            }
        }
        // Player armies get controller 1. When the player's city is the one attacked, a blocking
        // message names the attacking leader and the city.
        if (groups[army.owner].playerControlled) {
            army.controller = 1;
            if (!selectedOnly) {
                messageShowing = true;
                pageLines = GameMenuPage.wrapText(heroNames[lordHeroes[cities[toCity].owner]] + messages[MSG_ATTACKS_US] + cities[fromCity].name, ScreenBase.screenWidth, GameMenuPage.smallFont);
                GameCanvas.playSound(SFX_ALERT);
            }
        } else {
            army.controller = 0;
        }
        System.out.println("控制者：  " + army.controller);
        battles.addElement(army);
        // The attacker is added before the recursive call adds the defender, which puts them at
        // indexes 0 and 1. The defender gets no funds.
        if (selectedOnly) {
            moveGroup(toCity, fromCity, (short) 0, false);
        }
    }

    // 在城市的武将队列之间移动武将；hero 为 -1 时移动整队，toQueue 为 4 时直接移除
    public void applyCityGain(byte hero, byte fromCity, byte toCity, byte fromQueue, byte toQueue) {
        // With hero -1 the whole queue moves and the source queue is emptied; runAiCity uses this
        // to bring worked heroes back to active.
        if (hero == -1) {
            for (int i = 0; i < cities[fromCity].queues[fromQueue].size(); i++) {
                cities[toCity].queues[toQueue].addElement(cities[fromCity].queues[fromQueue].elementAt(i));
            }
            cities[fromCity].queues[fromQueue].removeAllElements();
            return;
        }
        // Otherwise only the first record with that id moves, and toQueue 4 deletes it instead. If
        // no record matches, nothing changes.
        for (int i = 0; i < cities[fromCity].queues[fromQueue].size(); i++) {
            if (((byte[]) cities[fromCity].queues[fromQueue].elementAt(i))[0] == hero) {
                if (toQueue == 4) {
                    cities[fromCity].queues[fromQueue].removeElementAt(i);
                    return;
                }
                cities[toCity].queues[toQueue].addElement(cities[fromCity].queues[fromQueue].elementAt(i));
                cities[fromCity].queues[fromQueue].removeElementAt(i);
                return;
            }
        }
    }

    // 切换到战斗画面
    public void finishBattleNext() {
        returningAfterBattle = true;
        GameCanvas.instance.battleScreen.resetBattle();
        GameCanvas.instance.battleScreen.startBattle();
        GameCanvas.instance.currentScreen = GameCanvas.instance.battleScreen;
        // Set after startBattle so that tick() waits until the battle screen stores a new result.
        BattleScreen.battleResult = -1;
        gateImage = null;
    }

    // 是否为某军团的君主
    public static boolean isLeader(byte hero) {
        // lordHeroes holds the leaders' hero ids.
        for (int i = 0; i < lordHeroes.length; i++) {
            if (hero == lordHeroes[i]) {
                return true;
            }
        }
        return false;
    }

    // 自动结算双方均为电脑的战斗
    public void resolveBattle() {
        UnitState attacker = (UnitState) battles.firstElement();
        UnitState defender = (UnitState) battles.elementAt(1);
        int attackPower = sumPower(attacker.heroes);
        int defendPower = sumPower(defender.heroes);
        if (attackPower == 0) {
            for (int i = 0; i < attacker.heroes.size(); i++) {
                byte[] hero = (byte[]) attacker.heroes.elementAt(i);
                System.out.print(hero[1] + ",");
            }
        }
        // Shares are percents of the combined power. The attacker wins unless its share is at or
        // below a roll under 100 and the defender has heroes. Example: powers 300 and 100 give 75
        // and 25, so a roll of 75 or more gives the defender the win. An empty defence loses.
        int attackRate = attackPower * 100 / (attackPower + defendPower);
        int defendRate = defendPower * 100 / (attackPower + defendPower);
        UnitState winner;
        int winRate;
        UnitState loser;
        int loseRate;
        if (attackRate <= GameCanvas.randomBelow(100) && defender.heroes.size() != 0) {
            System.out.println("\u9632\u5b88\u65b9\u53d6\u5f97\u80dc\u5229");
            winner = defender;
            winRate = defendRate;
            loser = attacker;
            loseRate = attackRate;
        } else {
            System.out.println("\u653b\u51fb\u65b9\u53d6\u5f97\u80dc\u5229");
            winner = attacker;
            winRate = attackRate;
            loser = defender;
            loseRate = defendRate;
        }
        winner.result = 0;
        loser.result = 1;
        System.out.println("\u5931\u8d25\u7684\u6b66\u5c06\uff1a");
        Vector survivors = new Vector();
        // Here leaders are never captured and keep their troops unchanged.
        for (int i = 0; i < loser.heroes.size(); i++) {
            byte[] hero = (byte[]) loser.heroes.elementAt(i);
            for (int j = 0; j < lordHeroes.length; j++) {}
            if (!isLeader(hero[0])) {
                // Loser capture chance: (200 - best stat) * winner's share / (sum of both shares)
                // / 2. Example: best stat 80 and share 75 give 45. Captured heroes lose all troops
                // and go into the winner's captives.
                if ((200 - Math.max(heroStats[hero[0]][0], heroStats[hero[0]][1])) * winRate / (winRate + loseRate) / 2 > GameCanvas.randomBelow(100)) {
                    hero[1] = 0;
                    System.out.println(heroNames[hero[0]] + ",");
                    winner.captives.addElement(hero);
                } else {
                    // Surviving loser troops: randomRange(60, 80) × troops × loser share × (50 +
                    // best stat / 2) / 10000 / (sum of shares). Example: a roll of 70, 100 troops,
                    // share 25 and best stat 80 give 70 × 100 × 25 × 90 / 10000 = 1575, then / 100
                    // = 15.
                    hero[1] = (byte) (GameCanvas.randomRange(60, 80) * hero[1] * loseRate * (50 + Math.max(heroStats[hero[0]][0], heroStats[hero[0]][1]) / 2) / 10000
                            / (winRate + loseRate));
                    survivors.addElement(hero);
                }
            } else {
                survivors.addElement(hero);
            }
        }
        loser.heroes = survivors;
        Vector winnerSurvivors = new Vector();
        for (int i = 0; i < winner.heroes.size(); i++) {
            byte[] hero = (byte[]) winner.heroes.elementAt(i);
            System.out.println("\u5931\u8d25\u65b9 :"
                    + 7 * (200 - Math.max(heroStats[hero[0]][0], heroStats[hero[0]][1]) * winRate / (winRate + loseRate) / 20));
            if (!isLeader(hero[0])) {
                // Winners can be captured too: 7 × (200 - best stat) × winner share / sum / 20,
                // compared with a roll. Best stat 80 and share 75 give 840 × 75 / 100 / 20 = 31.
                // Survivors keep randomRange(70, 90) × troops × winner share × (50 + best / 2) /
                // 10000 / sum; a roll of 80 leaves 54 of 100.
                if (7 * (200 - Math.max(heroStats[hero[0]][0], heroStats[hero[0]][1])) * winRate / (winRate + loseRate) / 20 > GameCanvas.randomBelow(100)) {
                    hero[1] = 0;
                    loser.captives.addElement(hero);
                } else {
                    hero[1] = (byte) (GameCanvas.randomRange(70, 90) * hero[1] * winRate * (50 + Math.max(heroStats[hero[0]][0], heroStats[hero[0]][1]) / 2) / 10000
                            / (winRate + loseRate));
                    winnerSurvivors.addElement(hero);
                }
            } else {
                winnerSurvivors.addElement(hero);
            }
        }
        winner.heroes = winnerSurvivors;
        System.out.println("\u80dc\u5229\u65b9\u72b6\u6001\uff1a ");
        for (int i = 0; i < winner.heroes.size(); i++) {
            byte[] hero = (byte[]) winner.heroes.elementAt(i);
            System.out.print(heroNames[hero[0]] + hero[1] + ",");
        }
        battleFlag = false;
        // Publishes the result so tick() settles the battle on the next frame.
        BattleScreen.battleResult = attacker.result;
    }

    // 每月结算：开发度带来金钱收入，已行动武将恢复待命
    public void growCities() {
        for (int i = 0; i < cities.length; i++) {
            Tally city = cities[i];
            // Monthly income is half of development, e.g. 600 gives 300. Money is then clamped to
            // 0..10000.
            city.money += city.development / 2;
            if (city.development > 1000) {
                city.development = 1000;
            }
            if (city.money < 0) {
                city.money = 0;
            }
            if (city.money > 10000) {
                city.money = 10000;
            }
            // Worked heroes return to queue 0, so heroes that acted can act again in the new
            // month.
            for (int j = 0; j < city.queues[1].size(); j++) {
                city.queues[0].addElement(city.queues[1].elementAt(j));
            }
            city.queues[1].removeAllElements();
            city.refreshed = true;
        }
    }

    // 绘制结果弹出框
    public void drawResultPopup() {
        // Draws the timed popup's lines centred above the bottom bar, and nothing while no lines
        // are set.
        if (messageLines == null) {
            return;
        }
        int w = 166;
        int h = 63;
        int x = (ScreenBase.screenWidth - w) / 2;
        int y = 144 - h - 10;
        GameMenuPage.drawFramedBox(canvasGraphics, x, y, w, h, (byte) 3, (byte) 2);
        canvasGraphics.setColor(colors[2]);
        canvasGraphics.setFont(GameMenuPage.smallFont);
        for (int i = 0; i < messageLines.size(); i++) {
            canvasGraphics.drawString((String) messageLines.elementAt(i), ScreenBase.screenWidth / 2, y + h / 2 + ScreenBase.rowHeight * i - 25, 17);
        }
        drawBackground();
    }

    // 确认当前面板前的合法性检查；不合法时显示提示并返回 true
    public boolean checkCityEvent(byte panel) {
        boolean found = false;
        switch (panel) {
        // Hero pick: between 1 and 10 heroes must be checked. Counting stops at the 11th checked
        // hero with the too-many message.
        case 0: {
            byte checked = 0;
            for (int i = 0; i < heroChecked.length; i++) {
                if (heroChecked[i]) {
                    checked++;
                    if (checked > 10) {
                        messageLines = GameMenuPage.wrapText(buildMessage(NO_CITY, NO_CITY, (byte) 37), ScreenBase.screenWidth, GameMenuPage.smallFont);
                        startMessage();
                        return true;
                    }
                    found = true;
                }
            }
            if (!found) {
                messageLines = GameMenuPage.wrapText(buildMessage(NO_CITY, NO_CITY, (byte) 6), ScreenBase.screenWidth, GameMenuPage.smallFont);
                startMessage();
                return true;
            }
            return false;
        }
        // City pick for a move: the target must be another city of the acting group and listed
        // among selectedCity's neighbours. For war it must belong to another group and be a
        // neighbour. Intel (menuGroup 2) accepts any city.
        case 5:
            if (menuGroup < 1) {
                int notAdjacent = 1;
                for (int i = 0; i < cities[selectedCity].neighbours.length; i++) {
                    if (targetCity == cities[selectedCity].neighbours[i]) {
                        notAdjacent = 0;
                        break;
                    }
                }
                if (cities[targetCity].owner == groupIndex && selectedCity != targetCity && notAdjacent == 0) {
                    break;
                }
                messageLines = GameMenuPage.wrapText(buildMessage(NO_CITY, NO_CITY, (byte) 8), ScreenBase.screenWidth, GameMenuPage.smallFont);
                startMessage();
                return true;
            }
            if (menuGroup == 1) {
                boolean notAdjacent = true;
                for (int i = 0; i < cities[selectedCity].neighbours.length; i++) {
                    if (targetCity == cities[selectedCity].neighbours[i]) {
                        notAdjacent = false;
                        break;
                    }
                }
                System.out.println("**" + cities[targetCity].owner + " ##" + groupIndex + "#######3" + notAdjacent);
                if (cities[targetCity].owner == groupIndex || notAdjacent) {
                    messageLines = GameMenuPage.wrapText(buildMessage(NO_CITY, NO_CITY, (byte) 9), ScreenBase.screenWidth, GameMenuPage.smallFont);
                    startMessage();
                    return true;
                }
            }
            break;
        case 10:
            // The money check applies only to develop and conscript: money must be at least
            // intelligence / 2 and at least 20. Other commands pass.
            if (cities[selectedCity].money >= heroStats[selectedHero][0] / 2 && cities[selectedCity].money >= 20
                    || (menuGroup != 0 || menuItem != 2) && (menuGroup != 1 || menuItem != 1)) {
                break;
            }
            messageLines = GameMenuPage.wrapText(buildMessage(NO_CITY, NO_CITY, (byte) 11), ScreenBase.screenWidth, GameMenuPage.smallFont);
            startMessage();
            return true;
        default:
            break;
        }
        // found is false here for panels other than 0, so those panels pass unless a case returned
        // true.
        return found;
    }

    // 打开命令前的检查（开发 / 兵力上限、无可攻击城市、无俘虏、无可用武将）
    public boolean checkCommandAvailable(byte group, byte item) {
        boolean blocked = false;
        switch (group) {
        case 0:
            // Develop is refused once development reaches 1000.
            if (item == 2 && cities[selectedCity].development >= 1000) {
                messageLines = GameMenuPage.wrapText(buildMessage(NO_CITY, NO_CITY, (byte) 27), ScreenBase.screenWidth, GameMenuPage.smallFont);
                startMessage();
                return true;
            }
            break;
        case 1:
            // War is blocked when every filled neighbour slot belongs to the acting group; the
            // first neighbour of another group clears the block. The popup opens here, and blocked
            // is returned at the end.
            if (item == 0) {
                for (int i = 0; i < cities[selectedCity].neighbours.length; i++) {
                    if (cities[selectedCity].neighbours[i] != -1) {
                        if (cities[cities[selectedCity].neighbours[i]].owner != groupIndex) {
                            blocked = false;
                            break;
                        }
                        blocked = true;
                    }
                }
                if (blocked) {
                    messageLines = GameMenuPage.wrapText(buildMessage(NO_CITY, NO_CITY, (byte) 18), ScreenBase.screenWidth, GameMenuPage.smallFont);
                    startMessage();
                }
            }
            // Conscription is refused once spare soldiers exceed 1000.
            if (item == 1 && cities[selectedCity].soldiers > 1000) {
                messageLines = GameMenuPage.wrapText(buildMessage(NO_CITY, NO_CITY, (byte) 28), ScreenBase.screenWidth, GameMenuPage.smallFont);
                startMessage();
                return true;
            }
            break;
        case 2:
            if (item == 1 && cities[selectedCity].queues[3].size() == 0) {
                messageLines = GameMenuPage.wrapText(buildMessage(NO_CITY, NO_CITY, (byte) 10), ScreenBase.screenWidth, GameMenuPage.smallFont);
                startMessage();
                return true;
            }
            break;
        default:
            break;
        }
        // Every command of groups 0 and 1, and strategy items 0 and 1, needs at least one active
        // hero. Without one, state goes back to 0 and a popup opens.
        if (group >= 2 && (group != 2 || item >= 2)) {
            if (group == 2 && item == 2 && cities[selectedCity].queues[3].size() <= 0) {
                messageLines = GameMenuPage.wrapText(buildMessage(NO_CITY, NO_CITY, (byte) 10), ScreenBase.screenWidth, GameMenuPage.smallFont);
                startMessage();
                return true;
            }
        } else if (cities[selectedCity].queues[0].size() <= 0) {
            messageTimer = 0L;
            messageLines = GameMenuPage.wrapText(buildMessage(NO_CITY, NO_CITY, (byte) 7), ScreenBase.screenWidth, GameMenuPage.smallFont);
            System.out.println("#########" + messageLines.size());
            state = 0;
            startMessage();
            return true;
        }
        return blocked;
    }

    // 返回第一座相邻的他方城市，没有则返回 -1
    public byte findEnemyCity(Tally city) {
        // Empty slots (-1) are skipped, and the first neighbour of another owner is returned.
        for (int i = 0; i < city.neighbours.length; i++) {
            if (city.neighbours[i] != -1 && cities[city.neighbours[i]].owner != city.owner) {
                return city.neighbours[i];
            }
        }
        return -1;
    }

    // 战斗结束后处理城市归属、俘虏与战报
    public void settleBattle() {
        UnitState attacker = (UnitState) battles.firstElement();
        UnitState defender = (UnitState) battles.elementAt(1);
        // The defender's result is set to the opposite of the attacker's, so only the attacker's
        // result has to be published.
        if (attacker.result == 0) {
            defender.result = 1;
        }
        if (attacker.result == 1) {
            defender.result = 0;
        }
        byte city = -1;
        for (int i = 0; i < battles.size(); i++) {
            UnitState army = (UnitState) battles.elementAt(i);
            int captured = 0;
            // Destination per army: a winning attacker takes toCity, a winning defender stays in
            // its own city (fromCity), a losing attacker goes home, and a losing defender goes to
            // its fallbackCity.
            switch (army.result) {
            case 0:
                if (i == 0) {
                    captured = 1;
                    city = army.toCity;
                    break;
                }
                city = army.fromCity;
                break;
            case 1:
                if (i == 0) {
                    city = army.fromCity;
                    break;
                }
                city = army.fallbackCity;
                break;
            default:
                break;
            }
            if (captured != 0) {
                // 攻占城市：己方被俘武将获释，城中原有武将成为俘虏
                Vector captives = new Vector();
                Vector released = new Vector();
                // Captives in the taken city who belong to the conqueror are freed into queue 1.
                // The other captives, and every hero still in queues 0 and 1, become the city's
                // captives.
                for (int j = 0; j < cities[city].queues[3].size(); j++) {
                    byte[] hero = (byte[]) cities[city].queues[3].elementAt(j);
                    if (heroStats[hero[0]][2] == army.owner) {
                        released.addElement(cities[city].queues[3].elementAt(j));
                    } else {
                        captives.addElement(cities[city].queues[3].elementAt(j));
                    }
                }
                for (int j = 0; j < cities[city].queues[0].size(); j++) {
                    captives.addElement(cities[city].queues[0].elementAt(j));
                }
                for (int j = 0; j < cities[city].queues[1].size(); j++) {
                    captives.addElement(cities[city].queues[1].elementAt(j));
                }
                cities[city].queues[0].removeAllElements();
                cities[city].queues[1].removeAllElements();
                for (int j = 0; j < released.size(); j++) {
                    cities[city].queues[1].addElement(released.elementAt(j));
                }
                // During AI turns, a popup reports the capture.
                if (screenState == 5) {
                    statusText = cities[city].name + messages[MSG_CITY_TAKEN];
                    System.out.println("\u8fdb\u57ce\u4e86  \u653b\u5360\u4e86  ##########################");
                    startMessage();
                }
                cities[city].queues[3] = captives;
                // Ownership moves between the groups' cities lists and owner together, so both
                // stay in step.
                groups[cities[city].owner].cities.removeElement(cities[city]);
                cities[city].owner = army.owner;
                groups[army.owner].cities.addElement(cities[city]);
            }
            // Each army's captives join its destination's queue 3, and its heroes join the
            // destination's worked queue 1.
            if (city != -1) {
                for (int j = 0; j < army.captives.size(); j++) {
                    cities[city].queues[3].addElement(army.captives.elementAt(j));
                }
                for (int j = 0; j < army.heroes.size(); j++) {
                    cities[city].queues[1].addElement(army.heroes.elementAt(j));
                }
            }
        }
        System.out.println("\u6218\u4e89\u7ed3\u679c\u5904\u7406  \u8be5\u8fdb\u57ce\u7684\u8fdb\u57ce ");
        // The report is built only for battles the player took part in.
        if (returningAfterBattle) {
            String ours = "";
            String theirs = "";
            UnitState playerArmy = null;
            for (int i = 0; i < battles.size(); i++) {
                UnitState army = (UnitState) battles.elementAt(i);
                if (army.controller == 1) {
                    playerArmy = army;
                }
                int j = 0;
                while (j < army.captives.size()) {
                    byte[] hero = (byte[]) army.captives.elementAt(j);
                    if (army.controller == 1) {
                        ours = ours + heroNames[hero[0]] + " ";
                    } else {
                        theirs = theirs + heroNames[hero[0]] + " ";
                    }
                    // Names are listed up to the sixth; after it, messages[MSG_AND_OTHERS] is appended
                    // and the list ends.
                    if (j <= 4) {
                        j++;
                        continue;
                    }
                    if (army.controller == 1) {
                        ours = ours + messages[MSG_AND_OTHERS];
                    } else {
                        theirs = theirs + messages[MSG_AND_OTHERS];
                    }
                    break;
                }
            }
            UnitState first = (UnitState) battles.firstElement();
            String summary = "";
            // Result line: victory; for a lost attack, an extra text when BattleScreen.battleOver
            // is set and then defeat; for a lost defence, the attacked city's name and the
            // city-lost text. playerArmy is set here, because returningAfterBattle is set only for
            // battles with a player army.
            switch (playerArmy.result) {
            case 0:
                summary = summary + messages[MSG_VICTORY];
                break;
            case 1:
                if (playerArmy == attacker) {
                    if (BattleScreen.battleOver) {
                        summary = summary + messages[MSG_LEADER_LOST];
                    }
                    summary = summary + messages[MSG_DEFEAT];
                    break;
                }
                summary = summary + cities[first.toCity].name + messages[MSG_CITY_LOST];
                break;
            default:
                break;
            }
            if (!ours.equals("")) {
                summary = summary + messages[MSG_CAPTURED_ENEMY] + ours;
            }
            if (!theirs.equals("")) {
                summary = summary + theirs + messages[MSG_CAPTURED_BY_ENEMY];
            }
            pageLines = GameMenuPage.wrapText(summary, ScreenBase.screenWidth, GameMenuPage.smallFont);
            messageShowing = true;
            returningAfterBattle = false;
        }
        // battleResult returns to -1, so tick() does not settle the same battle again.
        BattleScreen.battleResult = -1;
        // Clearing battles lets tick() move on to the month change and the AI turns.
        battles.removeAllElements();
    }

    // 让电脑军团的下一座城市行动；本回合仍有城市待行动时返回 true
    public boolean advanceGroup(CodeSequence group) {
        // An empty group ends its turn at once. Its elimination message appears only while its
        // eliminated is still 0.
        if (group.cities.size() == 0) {
            if (currentGroup.cities.size() == 0 && currentGroup.eliminated == 0) {
                System.out.println("#############\u9000\u51fa\u5386\u53f2\u821e\u53f0");
                showGroupEliminated(groupIndex);
            }
            return false;
        }
        // One city per call. Returns false after the group's last city, so tick() moves on to the
        // next group.
        runAiCity((Tally) group.cities.elementAt(cityCursor));
        cityCursor++;
        if (group.cities.size() == cityCursor) {
            return false;
        }
        return true;
    }

    // 部队总战力
    public int sumPower(Vector heroes) {
        int total = 0;
        for (int i = 0; i < heroes.size(); i++) {
            total += heroPower((byte[]) heroes.elementAt(i));
        }
        return total;
    }

    // 单个武将战力：兵力 ×（智力 + 武力）/ 200
    public int heroPower(byte[] hero) {
        // Example: 100 troops with intelligence 80 and force 90 give 100 × 170 / 200 = 85.
        return hero[1] * (heroStats[hero[0]][0] + heroStats[hero[0]][1]) / 200;
    }

    // 按战力从高到低排序（会清空传入的列表）
    public Vector sortByPower(Vector heroes) {
        Vector sorted = new Vector();
        // Selection sort: each pass moves the strongest remaining record into the result. Ties
        // keep the earlier record, and when all the remaining records have 0 power the first is
        // taken.
        while (heroes.size() != 0) {
            int bestIndex = 0;
            int bestPower = 0;
            for (int i = 0; i < heroes.size(); i++) {
                byte[] hero = (byte[]) heroes.elementAt(i);
                if (bestPower < heroPower(hero)) {
                    bestIndex = i;
                    bestPower = heroPower(hero);
                }
            }
            sorted.addElement(heroes.elementAt(bestIndex));
            heroes.removeElementAt(bestIndex);
        }
        return sorted;
    }

    // 在城市指定队列中按属性找最高（highest 为真）或最低的武将，没有则返回 -1
    public byte findHeroByStat(Tally city, byte queue, byte stat, boolean highest) {
        // stat 0 compares intelligence, 1 force and 2 the larger of the two. The search starts
        // from 0, or from 999 for the lowest, and uses strict comparisons: ties keep the first
        // hero, and when searching for the highest a hero whose value is 0 is never picked.
        // Returns the hero id, not the queue index.
        byte best = -1;
        int bestValue = 0;
        if (!highest) {
            bestValue = 999;
        }
        for (int i = 0; i < city.queues[queue].size(); i++) {
            byte[] hero = (byte[]) city.queues[queue].elementAt(i);
            switch (stat) {
            case 0:
                if (highest && bestValue < heroStats[hero[0]][0] || !highest && bestValue > heroStats[hero[0]][0]) {
                    bestValue = heroStats[hero[0]][0];
                    best = hero[0];
                }
                break;
            case 1:
                if (highest && bestValue < heroStats[hero[0]][1] || !highest && bestValue > heroStats[hero[0]][1]) {
                    bestValue = heroStats[hero[0]][1];
                    best = hero[0];
                }
                break;
            case 2:
                if (highest && bestValue < Math.max(heroStats[hero[0]][0], heroStats[hero[0]][1])
                        || !highest && bestValue > Math.max(heroStats[hero[0]][0], heroStats[hero[0]][1])) {
                    bestValue = Math.max(heroStats[hero[0]][0], heroStats[hero[0]][1]);
                    best = hero[0];
                }
                break;
            default:
                break;
            }
        }
        return best;
    }

    public void startMessage() {
        // Opens the timed popup; tick() closes it after about 21 frames.
        messageOpen = true;
        messageTimer = 0L;
    }

    // 电脑城市的一次行动：宣战、调兵、处理俘虏、搜索、征兵、整备、开发
    public void runAiCity(Tally city) {
        // selectedCity drives the acting-city text in paint and receives the search gains in
        // pickBestHero.
        selectedCity = city.id;
        // Worked heroes first return to queue 0, so all of this city's heroes can act.
        applyCityGain((byte) -1, city.id, city.id, (byte) 1, (byte) 0);
        byte enemyCity = -1;
        // heroCount is the active count before any move. It is the divisor of the transfer ratios
        // below.
        int heroCount = city.queues[0].size();
        int fewest = 999;
        byte weakestOwn = -1;
        int noWar = 1;
        int ownPower = 0;
        // Own neighbours are scanned for the one with the fewest active heroes. Every other
        // neighbour takes the else branch, so enemyCity ends as the last enemy neighbour, or -1
        // when there is none.
        for (int i = 0; i < city.neighbours.length; i++) {
            if (city.neighbours[i] != -1 && cities[city.neighbours[i]].owner == groupIndex) {
                if (cities[city.neighbours[i]].queues[0].size() < fewest) {
                    fewest = cities[city.neighbours[i]].queues[0].size();
                    weakestOwn = city.neighbours[i];
                }
            } else if (city.neighbours[i] != -1) {
                if (enemyCity != -1) {
                    System.out.println(cities[selectedCity].name
                            + "       \u653b\u51fb \u76ee\u6807  \u57ce\u5e02  \uff1a " + cities[enemyCity].name);
                }
                enemyCity = city.neighbours[i];
                ownPower = sumPower(city.queues[0]);
                // War is considered only while battles is empty. rate is the enemy's power as a
                // percent of one's own. The enemy must have more than 4 active heroes. The chance
                // is 20% below 30, 15% from 30 to 59, 5% from 60 to 89, and none from 90. Example:
                // own power 200 and enemy 100 give rate 50 and a 15% chance.
                if (enemyCity != -1 && battles.size() < 1) {
                    int enemyPower = sumPower(cities[enemyCity].queues[0]);
                    int rate = -1;
                    if (ownPower != 0) {
                        rate = enemyPower * 100 / ownPower;
                    }
                    System.out.println("EnergyRate   " + rate);
                    int roll = GameCanvas.randomBelow(100);
                    System.out.println("rate  " + roll);
                    if (enemyCity != -1 && cities[enemyCity].queues[0].size() > 4 && (rate >= 60 && rate < 90 && 5 > roll
                            || rate >= 30 && rate < 60 && 15 > roll || rate < 30 && 20 > roll) && ownPower != 0) {
                        noWar = 0;
                        System.out.println("\u53d1\u52a8\u6218\u4e89 \uff01" + city.name + "  VS " + cities[enemyCity].name);
                        heroChecked = new boolean[city.queues[0].size()];
                        // Own heroes are sorted strongest first and checked until their power
                        // passes 80% of the enemy's. heroChecked and heroList then feed moveGroup
                        // just as a player's war does. Funds are 30% to 70% of the city's money.
                        city.queues[0] = sortByPower(city.queues[0]);
                        int sent = 0;
                        for (int j = 0; j < city.queues[0].size(); j++) {
                            byte[] hero = (byte[]) city.queues[0].elementAt(j);
                            heroChecked[j] = true;
                            sent += heroPower(hero);
                            if (sent > enemyPower * 80 / 100) {
                                break;
                            }
                        }
                        heroList = new Vector();
                        for (int j = 0; j < city.queues[0].size(); j++) {
                            if (heroChecked[j]) {
                                heroList.addElement(city.queues[0].elementAt(j));
                            }
                        }
                        System.out.println(" \u51fa\u53d1" + heroList.size());
                        int funds = GameCanvas.randomRange(city.money * 30 / 100, city.money * 70 / 100);
                        moveGroup(city.id, enemyCity, (short) funds, true);
                        if (groups[cities[enemyCity].owner].playerControlled) {}
                    }
                }
            }
        }
        // Front city: at least one neighbour belongs to another group.
        if (enemyCity != -1) {
            // 前线城市
            if (ownPower != 0 && noWar != 0 && weakestOwn != -1 && cities[weakestOwn].queues[0].size() > 5) {
                if (heroCount == 0) {
                    heroCount = 1;
                }
                // A transfer happens only when no war started and the least-staffed own neighbour
                // already has more than 5 active heroes. ratio is that neighbour's count as a
                // percent of this city's. The chance falls from 80% below 10 to 30% for 50 to 59,
                // with none from 60. It moves the first 1 to (own + neighbour) / 2 active heroes
                // and 30% to 40% of the money.
                int ratio = fewest * 100 / heroCount;
                int roll = GameCanvas.randomBelow(100);
                if (ratio < 10 && 80 > GameCanvas.randomBelow(100) || ratio >= 10 && ratio < 20 && 70 > roll || ratio >= 20 && ratio < 30 && 60 > roll
                        || ratio >= 30 && ratio < 40 && 50 > roll || ratio >= 40 && ratio < 50 && 40 > roll
                        || ratio >= 50 && ratio < 60 && 30 > roll) {
                    heroChecked = new boolean[city.queues[0].size()];
                    int count = GameCanvas.randomRange(1, (city.queues[0].size() + cities[weakestOwn].queues[0].size()) / 2);
                    for (int j = 0; j < count; j++) {
                        heroChecked[j] = true;
                    }
                    int funds = GameCanvas.randomRange(city.money * 30 / 100, city.money * 40 / 100);
                    transferTroops(city.id, weakestOwn, (short) funds);
                }
            }
            // Up to one pass per hero active at the start. Each action marks its hero worked, so
            // findHeroByStat picks a different hero next time and returns -1 once queue 0 is
            // empty.
            int loops = city.queues[0].size();
            int canDistribute = 1;
            int canConscript = 1;
            for (int n = 0; n < loops; n++) {
                // On 60% of passes, the captive with the best larger stat is considered. A band
                // chance, from certain above 90 down to 75% at 50 or less, decides between trying
                // tryCapture with the most intelligent active hero and beheading with a popup.
                // Here the recruiter is marked worked only on success.
                if (city.queues[3].size() > 0) {
                    byte captive = findHeroByStat(city, (byte) 3, (byte) 2, true);
                    int max = Math.max(heroStats[captive][0], heroStats[captive][1]);
                    byte recruiter;
                    if (60 > GameCanvas.randomBelow(100) && (recruiter = findHeroByStat(city, (byte) 0, (byte) 0, true)) != -1) {
                        int roll = GameCanvas.randomBelow(100);
                        if (90 < max && max <= 100 || 80 < max && max <= 90 && 95 > roll
                                || 70 < max && max <= 80 && 90 > roll || 60 < max && max <= 70 && 85 > roll
                                || 50 < max && max <= 60 && 80 > roll || max <= 50 && 75 > roll) {
                            if (recruiter == -1) {
                                return;
                            }
                            if (tryCapture(recruiter, captive, city.id) == 1) {
                                applyCityGain(recruiter, city.id, city.id, (byte) 0, (byte) 1);
                            }
                        } else {
                            statusText = heroNames[captive] + messages[MSG_BEHEADED];
                            System.out.println("\u65a9\u9996  \uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\u65a9\u9996");
                            startMessage();
                            applyCityGain(captive, city.id, city.id, (byte) 3, (byte) 4);
                        }
                    }
                }
                byte searcher;
                // Search happens on 50% of passes when free heroes exist. The most intelligent
                // hero searches and is marked worked.
                if (city.queues[2].size() > 0 && 50 > GameCanvas.randomBelow(100) && (searcher = findHeroByStat(city, (byte) 0, (byte) 0, true)) != -1) {
                    pickBestHero(searcher, city.id, city.id);
                    applyCityGain(searcher, city.id, city.id, (byte) 0, (byte) 1);
                }
                byte conscriptor;
                // Conscription happens at most once per call. It needs money above 20 and a 50%
                // roll. The amount is calcSupply's result, drawn between 100 and that result when
                // it is larger. The AI pays a fifth of the soldiers, so 150 soldiers cost 30
                // money.
                if (canConscript != 0 && (conscriptor = findHeroByStat(city, (byte) 0, (byte) 0, true)) != -1 && Tally.needsTroops(city.queues[0], city.queues[1])
                        && 50 > GameCanvas.randomBelow(100) && city.money * 5 > 100) {
                    canConscript = 0;
                    int amount = calcSupply(conscriptor, city);
                    if (amount > 100) {
                        amount = GameCanvas.randomRange(100, amount);
                    }
                    city.money -= amount / 5;
                    city.soldiers += amount;
                    applyCityGain(conscriptor, city.id, city.id, (byte) 0, (byte) 1);
                }
                byte organizer;
                // Distribution follows conscription in the same call. The least intelligent active
                // hero tops every hero in queues 0 and 1 up to 100 while the spare soldiers exceed
                // the shortfall. Example: troops 40 with 100 spare leave the hero at 100 and 40
                // spare.
                if (canConscript == 0 && canDistribute != 0 && (organizer = findHeroByStat(city, (byte) 0, (byte) 0, false)) != -1
                        && Tally.needsTroops(city.queues[0], city.queues[1]) && city.soldiers > 0 && 80 > GameCanvas.randomBelow(100)) {
                    canDistribute = 0;
                    new Vector();
                    for (int j = 0; j < city.queues[0].size(); j++) {
                        byte[] hero = (byte[]) city.queues[0].elementAt(j);
                        int need;
                        if ((need = 100 - hero[1]) > 0 && need < city.soldiers) {
                            hero[1] = 100;
                            city.soldiers -= need;
                        }
                    }
                    for (int j = 0; j < city.queues[1].size(); j++) {
                        byte[] hero = (byte[]) city.queues[1].elementAt(j);
                        int need;
                        if ((need = 100 - hero[1]) > 0 && need < city.soldiers) {
                            hero[1] = 100;
                            city.soldiers -= need;
                        }
                    }
                    applyCityGain(organizer, city.id, city.id, (byte) 0, (byte) 1);
                }
                byte developer;
                // Development: 80% odds, needs more money than the developer's intelligence and
                // development below 1000. It spends intelligence / 2 up to min(money, 2 * intelligence).
                if ((developer = findHeroByStat(city, (byte) 0, (byte) 0, true)) != -1 && 80 > GameCanvas.randomBelow(100) && city.money > heroStats[developer][0]
                        && city.development < 1000) {
                    developCity(developer, city, (short) GameCanvas.randomRange(heroStats[developer][0] / 2, Math.min(city.money, 2 * heroStats[developer][0])));
                    applyCityGain(developer, city.id, city.id, (byte) 0, (byte) 1);
                }
            }
            // After the passes, each remaining active hero makes one search through pickBestHero
            // without being marked. Then all worked heroes return to queue 0 for the next turn.
            for (int j = 0; j < city.queues[0].size(); j++) {
                pickBestHero(((byte[]) city.queues[0].elementAt(j))[0], city.id, city.id);
            }
            applyCityGain((byte) -1, city.id, city.id, (byte) 1, (byte) 0);
        } else {
            // 后方城市
            if (ownPower != 0 && weakestOwn != -1 && cities[weakestOwn].queues[0].size() > 3) {
                if (heroCount == 0) {
                    heroCount = 1;
                }
                // Rear city: a transfer needs the least-staffed own neighbour to have more than 3
                // active heroes. The chance falls from 80% for a ratio below 100 to 20% for 300 to
                // 399, with none above. It moves 1 to n - 1 of the n active heroes and 30% to 60%
                // of the money.
                int ratio = fewest * 100 / heroCount;
                int roll = GameCanvas.randomBelow(100);
                if (ratio < 100 && 80 > roll || ratio >= 100 && ratio < 200 && 60 > roll || ratio >= 200 && ratio < 300 && 40 > roll
                        || ratio >= 300 && ratio < 400 && 20 > roll) {
                    heroChecked = new boolean[city.queues[0].size()];
                    int count = GameCanvas.randomRange(1, city.queues[0].size() - 1);
                    for (int j = 0; j < count; j++) {
                        heroChecked[j] = true;
                    }
                    int funds = GameCanvas.randomRange(city.money * 30 / 100, city.money * 60 / 100);
                    transferTroops(city.id, weakestOwn, (short) funds);
                }
            }
            // Same passes as a front city, with three differences: captives are handled on 50% of
            // passes, the recruiter is marked worked whatever the result, and development is tried
            // before conscription and distribution.
            int loops = city.queues[0].size();
            int canDistribute = 1;
            int canConscript = 1;
            for (int n = 0; n < loops; n++) {
                if (city.queues[3].size() > 0) {
                    byte captive = findHeroByStat(city, (byte) 3, (byte) 2, true);
                    int max = Math.max(heroStats[captive][0], heroStats[captive][1]);
                    byte recruiter;
                    if (50 > GameCanvas.randomBelow(100) && (recruiter = findHeroByStat(city, (byte) 0, (byte) 0, true)) != -1) {
                        int roll = GameCanvas.randomBelow(100);
                        if (90 < max && max <= 100 || 80 < max && max <= 90 && 95 > roll
                                || 70 < max && max <= 80 && 90 > roll || 60 < max && max <= 70 && 85 > roll
                                || 50 < max && max <= 60 && 80 > roll || max <= 50 && 75 > roll) {
                            if (recruiter == -1) {
                                return;
                            }
                            if (tryCapture(recruiter, captive, city.id) == 1) {}
                            applyCityGain(recruiter, city.id, city.id, (byte) 0, (byte) 1);
                        } else {
                            statusText = heroNames[captive] + messages[MSG_BEHEADED];
                            System.out.println("\u65a9\u9996  \uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\u65a9\u9996");
                            startMessage();
                            applyCityGain(captive, city.id, city.id, (byte) 3, (byte) 4);
                        }
                    }
                }
                byte searcher;
                if (city.queues[2].size() > 0 && 50 > GameCanvas.randomBelow(100) && (searcher = findHeroByStat(city, (byte) 0, (byte) 0, true)) != -1) {
                    pickBestHero(searcher, city.id, city.id);
                    applyCityGain(searcher, city.id, city.id, (byte) 0, (byte) 1);
                }
                byte developer;
                if ((developer = findHeroByStat(city, (byte) 0, (byte) 0, true)) != -1 && 80 > GameCanvas.randomBelow(100) && city.money > heroStats[developer][0]
                        && city.development < 1000) {
                    developCity(developer, city, (short) GameCanvas.randomRange(heroStats[developer][0] / 2, Math.min(city.money, 2 * heroStats[developer][0])));
                    applyCityGain(developer, city.id, city.id, (byte) 0, (byte) 1);
                }
                byte conscriptor;
                if (canConscript != 0 && (conscriptor = findHeroByStat(city, (byte) 0, (byte) 0, true)) != -1 && Tally.needsTroops(city.queues[0], city.queues[1])
                        && 50 > GameCanvas.randomBelow(100) && city.money * 5 > 100) {
                    canConscript = 0;
                    int amount = calcSupply(conscriptor, city);
                    if (amount > 100) {
                        amount = GameCanvas.randomRange(100, amount);
                    }
                    city.money -= amount / 5;
                    city.soldiers += amount;
                    applyCityGain(conscriptor, city.id, city.id, (byte) 0, (byte) 1);
                }
                byte organizer;
                if (canConscript == 0 && canDistribute != 0 && (organizer = findHeroByStat(city, (byte) 0, (byte) 0, false)) != -1
                        && Tally.needsTroops(city.queues[0], city.queues[1]) && city.soldiers > 0 && 80 > GameCanvas.randomBelow(100)) {
                    canDistribute = 0;
                    new Vector();
                    for (int j = 0; j < city.queues[0].size(); j++) {
                        byte[] hero = (byte[]) city.queues[0].elementAt(j);
                        int need;
                        if ((need = 100 - hero[1]) > 0 && need < city.soldiers) {
                            hero[1] = 100;
                            city.soldiers -= need;
                        }
                    }
                    for (int j = 0; j < city.queues[1].size(); j++) {
                        byte[] hero = (byte[]) city.queues[1].elementAt(j);
                        int need;
                        if ((need = 100 - hero[1]) > 0 && need < city.soldiers) {
                            hero[1] = 100;
                            city.soldiers -= need;
                        }
                    }
                    applyCityGain(organizer, city.id, city.id, (byte) 0, (byte) 1);
                }
            }
            for (int j = 0; j < city.queues[0].size(); j++) {
                pickBestHero(((byte[]) city.queues[0].elementAt(j))[0], city.id, city.id);
            }
            applyCityGain((byte) -1, city.id, city.id, (byte) 1, (byte) 0);
        }
    }
}
