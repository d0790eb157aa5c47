import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Boots GameAppBase once per test run in MicroEmulator without a window, on the stubs/ handset
 * with an in-memory record store, and drives it as the handset does: raw key codes through the
 * canvas, waiting on the screens' own state.
 */
public abstract class GameHarness {

    // Raw codes of the Motorola-style handset (stubs/handset/device.xml).
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, CENTRE = -20, LEFT_SOFT = -21, RIGHT_SOFT = -22;

    static GameCanvas canvas;
    static WarMapScreen map;
    static final Random dice = GameCanvas.random;

    @BeforeClass
    public static void boot() throws Exception {
        if (canvas == null) {
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                    "--device", "handset/device.xml", "GameAppBase"});
            waitFor("the canvas", () -> GameCanvas.instance != null);
            canvas = GameCanvas.instance;
            map = canvas.mapScreen;
            // The title shows while the battle assets load, and the load's last line puts it back:
            // once the load has ended, two cover paints show that its last line has run too.
            waitFor("the start-up", () -> canvas.battleScreen.tileProps != null && canvas.battleScreen.battlePhaseMode == 0
                    && canvas.currentScreen == canvas.titleScreen && !canvas.titleScreen.inIntro);
            park();
        }
    }

    /**
     * Parks the game thread on the title, whose frames change nothing, so the rules run on a
     * still world; two cover paints show that the last frame of the parked screen has passed.
     */
    static void park() {
        canvas.currentScreen = canvas.titleScreen;
        GameMenuPage.coverCountdown = 100;
        waitFor("the title's frames", () -> GameMenuPage.coverCountdown < 98);
    }

    /** Every test starts on the title menu, on its first item, with no save and option 1 off. */
    @Before
    public void toTitle() {
        if (WarMapScreen.battles != null) {
            // Leaves whatever the test left open, then goes back as the pause menu does.
            map.subMenuOpen = false;
            map.messageShowing = false;
            map.messageOpen = false;
            map.resetSelection();
            map.resetGame();
        }
        waitFor("the title menu", () -> canvas.currentScreen == canvas.titleScreen && !canvas.titleScreen.inIntro);
        canvas.titleScreen.pageState = 0;
        GameAppBase.deleteSave();
        GameCanvas.soundEnabled = false;
        BattleScreen.duelScene = false;
        set(canvas.titleScreen, "menuItem", (byte) 0);
    }

    /** Tests may fix the dice; the game gets its own back after each. */
    @After
    public void realDice() {
        GameCanvas.random = dice;
    }

    /** Every roll lands on the same value: randomRange(a, b) gives a + k % (b - a + 1). */
    static Random rolls(final int k) {
        return new Random() {
            public int nextInt() {
                return k;
            }
        };
    }

    static void press(int rawKey) {
        canvas.keyPressed(rawKey);
        canvas.keyReleased(rawKey);
    }

    static void press(int rawKey, int times) {
        for (int i = 0; i < times; i++) {
            press(rawKey);
        }
    }

    /**
     * A key held until the battle's tick has read it and released until the tick has read the
     * release, as a finger on the handset does.
     */
    static void hold(int rawKey) {
        canvas.keyPressed(rawKey);
        final byte mapped = (byte) canvas.lastKey;
        waitFor("the battle to read key " + mapped, () -> BattleScreen.lastKeyCode == mapped);
        canvas.keyReleased(rawKey);
        waitFor("the battle to read the release", () -> BattleScreen.lastKeyCode == -99);
    }

    /** New game from the title, with the group picker's choice made. */
    static void newGame(int group) {
        press(CENTRE);
        waitFor("the group picker", () -> canvas.currentScreen == map && map.screenState == 1);
        press(DOWN, group);
        press(CENTRE);
    }

    /** Opens a command of the city menu, waiting for the paint that counts the submenu. */
    static void openCommand(int group, int item) {
        if (map.screenState == 2) {
            press(RIGHT_SOFT);
        }
        pressUntil("command group " + group, RIGHT, () -> WarMapScreen.menuGroup == group);
        if (group < 3) {
            final int count = group == 2 ? 2 : 3;
            waitFor("the submenu", () -> ((Byte) get(map, "subMenuCount")) == count);
        }
        pressUntil("command " + item, DOWN, () -> map.menuItem == item);
        press(CENTRE);
    }

    /** On the hero pick: checks the heroes at the given rows, then confirms. */
    static void checkHeroes(int... rows) {
        press(RIGHT, 2);
        int at = 0;
        for (int row : rows) {
            press(DOWN, row - at);
            at = row;
            press(CENTRE);
        }
        press(LEFT);
        press(CENTRE);
    }

    static BattleScreen battle() {
        return canvas.battleScreen;
    }

    /** Waits until the battle takes the player's keys. */
    static void playersTurn() {
        final BattleScreen b = battle();
        waitFor("the player's turn", () -> canvas.currentScreen == b && b.phase == 1 && b.canAct() && b.battleMode == 0
                && b.sideAi[b.activeSide] == 1 && !b.menuOpen && !b.transitionActive && b.battlePhaseMode == 1
                && b.killedUnit == null && b.dyingUnit == null && b.effectTarget == null);
    }

    /** Group 0's first city sends the heroes in the given rows, the first leading, against city 7. */
    static BattleScreen startWar(int... rows) {
        newGame(0);
        return war(rows);
    }

    /** From the selected city, the heroes in the given rows, the first leading, attack city 7. */
    static BattleScreen war(int... rows) {
        openCommand(1, 0);
        checkHeroes(rows);
        press(CENTRE);
        press(CENTRE);
        press(UP);
        press(CENTRE);
        playersTurn();
        return battle();
    }

    /** One cursor step, once the cursor may move again and sits on its cell. */
    static void step(int rawKey) {
        final BattleScreen b = battle();
        waitFor("the cursor to settle", () -> b.nowTime - b.lastMoveTime >= 150 && b.cursorSprite.posX % 24 == 0
                && b.cursorSprite.posY % 24 == 0);
        hold(rawKey);
    }

    /** Moves the battle cursor onto the cell, one held key a cell. */
    static void cursorTo(int col, int row) {
        BattleScreen b = battle();
        for (int i = 0; i < 40 && (b.cursorCol != col || b.cursorRow != row); i++) {
            step(b.cursorCol < col ? RIGHT : b.cursorCol > col ? LEFT : b.cursorRow < row ? DOWN : UP);
        }
        assertTrue("cursor at " + col + "," + row, b.cursorCol == col && b.cursorRow == row);
    }

    /** On an empty cell, opens the turn menu and ends the turn or retreats. */
    static void turnMenu(boolean retreat) {
        BattleScreen b = battle();
        int col = b.cursorCol, row = b.cursorRow;
        search:
        for (int d = 0; d < 6; d++) {
            for (int x = Math.max(0, col - d); x <= Math.min(b.mapCols - 1, col + d); x++) {
                for (int y = Math.max(0, row - d); y <= Math.min(b.mapRows - 1, row + d); y++) {
                    if (b.findUnit(x, y, (byte) 0, (byte) -1) == null && b.terrainAt(x, y) != 9) {
                        cursorTo(x, y);
                        break search;
                    }
                }
            }
        }
        playersTurn();
        hold(CENTRE);
        assertTrue("the turn menu on " + b.cursorCol + "," + b.cursorRow + " in mode " + b.battleMode, b.menuOpen);
        if (retreat) {
            hold(RIGHT);
        }
        hold(CENTRE);
        assertTrue(b.replyMenuOpen);
        assertEquals(retreat, b.replyIsRetreat);
        hold(CENTRE);
    }

    static void closeResult() {
        pressUntil("the result to close", CENTRE, () -> !(map.subMenuOpen && map.state == 6));
    }

    /** Presses the key until the condition holds, at most 30 times. */
    static void pressUntil(String what, int rawKey, Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 30 && !condition.call(); i++) {
                press(rawKey);
            }
            assertTrue("no " + what + " (screen " + map.screenState + ", submenu " + map.subMenuOpen + ", state "
                    + map.state + ", message " + map.messageShowing + map.messageOpen + ")", condition.call());
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!Boolean.TRUE.equals(condition.call())) {
                assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
                Thread.sleep(5);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
