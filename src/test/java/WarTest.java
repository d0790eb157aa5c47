/*
 * Runs wars and tactical battles through the harness and waits on the battle screen's fields until
 * the result reaches the war map. startWar and war begin a battle, cursorTo and hold drive the
 * player's units, and turnMenu ends a turn, retreating when given true. WarMapScreen.battles holds
 * the attacking side's UnitState first and the defenders second. Units are found in allUnits by
 * playerId and order, and sideUnits[0] is the leader placed on castle 0.
 */
import static org.junit.Assert.*;


import org.junit.Test;

/** Jobs 12, 17 and 21 to 23: war, rest and the tactical battle. */
public class WarTest extends GameHarness {

    /**
     * Counts only units of the given side, because the && skips seen++ for other sides; returns
     * null when the side has fewer than index + 1 units.
     */
    static Unit unitOf(int side, int index) {
        int seen = 0;
        for (int i = 0; i < battle().allUnits.size(); i++) {
            Unit u = (Unit) battle().allUnits.elementAt(i);
            if (u.playerId == side && seen++ == index) {
                return u;
            }
        }
        return null;
    }

    @Test
    public void warOpensTheBattleAndAWinTakesTheCity() {
        BattleScreen b = startWar(0, 1, 2);
        // Three attacking units plus one for each defending hero.
        assertEquals(3 + ((UnitState) WarMapScreen.battles.elementAt(1)).heroes.size(), b.allUnits.size());
        // The battle is fought on the attacked city's map.
        assertEquals(7, ((UnitState) WarMapScreen.battles.firstElement()).toCity);
        // Marking every side 1 unit as down with 0 hp ends the battle as a win for side 0.
        for (int i = 0; i < b.allUnits.size(); i++) {
            Unit u = (Unit) b.allUnits.elementAt(i);
            if (u.playerId == 1) {
                u.hp = 0;
                u.actionState = 3;
            }
        }
        waitFor("the report", () -> canvas.currentScreen == map && map.messageShowing);
        assertEquals(0, WarMapScreen.cities[7].owner);
        assertTrue(WarMapScreen.groups[0].cities.contains(WarMapScreen.cities[7]));
        assertFalse(WarMapScreen.groups[1].cities.contains(WarMapScreen.cities[7]));
        // The three attackers end in city 7's queue 1, and the battle list is emptied.
        assertEquals(3, WarMapScreen.cities[7].queues[1].size());
        assertEquals(0, WarMapScreen.battles.size());
    }

    @Test
    public void battlePlayerSelectsMovesAttacksAndEndsTheTurn() {
        BattleScreen b = startWar(0, 1, 2);
        Unit leader = b.sideUnits[0];
        byte[] castle = b.castlePositions[0];
        assertEquals(castle[0], leader.tileX);
        assertEquals(castle[1], leader.tileY);
        Unit follower = unitOf(0, 1);
        // The follower is placed two tiles left of and one above the castle.
        assertEquals(castle[0] - 2, follower.tileX);
        assertEquals(castle[1] - 1, follower.tileY);

        // Select the follower: it can only move, so its move range opens at once.
        cursorTo(follower.tileX, follower.tileY);
        hold(CENTRE);
        assertEquals(7, b.battleMode);
        assertTrue(b.moveMap[follower.tileX][follower.tileY] > 0);
        cursorTo(follower.tileX, follower.tileY + 2);
        assertEquals(3, b.movePath.size());
        hold(CENTRE);
        waitFor("the after-move menu", () -> b.menuOpen && b.battleMode == 5);
        // With no enemy in reach after the move, the only choice is END MOVE.
        assertArrayEquals(new String[] {"END MOVE"}, b.menuItems);
        hold(CENTRE);
        // Moving two tiles down from castle[1] - 1 ends on castle[1] + 1.
        assertEquals(castle[1] + 1, follower.tileY);
        assertEquals(2, follower.actionState);

        // An enemy next to the leader: the quick exchange of blows.
        Unit enemy = unitOf(1, 0);
        // An enemy next to the leader puts ATTACK first in the menu, so CENTRE chooses it and mode
        // 3 lists the targets.
        enemy.setTilePosition(leader.tileX + 1, leader.tileY);
        int enemyHp = enemy.hp;
        cursorTo(leader.tileX, leader.tileY);
        hold(CENTRE);
        assertArrayEquals(new String[] {"ATTACK", "MOVE"}, b.menuItems);
        hold(CENTRE);
        assertEquals(3, b.battleMode);
        assertSame(enemy, b.actionTargets[0]);
        hold(CENTRE);
        assertEquals(6, b.battleMode);
        waitFor("the exchange", () -> b.battleMode == 0 && leader.actionState == 2);
        assertTrue(enemy.hp < enemyHp);
        assertTrue(leader.experience > 0);

        // The third hero fights in the duel scene with option 1 on.
        BattleScreen.duelScene = true;
        Unit third = unitOf(0, 2);
        enemy.setTilePosition(third.tileX - 1, third.tileY);
        enemyHp = enemy.hp;
        cursorTo(third.tileX, third.tileY);
        // The three presses select the unit, choose ATTACK and confirm the only target.
        hold(CENTRE);
        hold(CENTRE);
        hold(CENTRE);
        waitFor("the duel", () -> b.battlePhaseMode == 2);
        assertSame(third, b.leftBattleView.unit);
        assertSame(enemy, b.rightBattleView.unit);
        // The duel view shows the enemy's hp cast to a byte as its troops.
        assertEquals((byte) enemy.hp, b.rightBattleView.troops);
        waitFor("the duel's end", () -> b.battlePhaseMode == 1 && b.leftBattleView == null);
        assertTrue(enemy.hp < enemyHp);

        // All have acted: the turn passes to the computer's side.
        waitFor("the other side's turn", () -> b.activeSide == 1);
        assertEquals(2, b.turnNumber);
    }

    @Test
    public void computerSideMovesAttacksAndHandsTheTurnBack() {
        BattleScreen b = startWar(0);
        Unit leader = b.sideUnits[0];
        // The leader waits on its castle; the enemy comes for it.
        leader.hp = 50;
        Unit enemy = unitOf(1, 0);
        enemy.setTilePosition(leader.tileX + 2, leader.tileY);
        // Records each unit's tile by its allUnits index to count side 1's moves afterwards.
        short[][] before = new short[b.allUnits.size()][];
        for (int i = 0; i < before.length; i++) {
            Unit u = (Unit) b.allUnits.elementAt(i);
            before[i] = new short[] {u.tileX, u.tileY};
        }
        // Ends the player's turn without retreating.
        turnMenu(false);
        waitFor("the computer's turn", () -> b.activeSide == 1);
        playersTurn();
        assertEquals(0, b.activeSide);
        int moved = 0;
        for (int i = 0; i < before.length; i++) {
            Unit u = (Unit) b.allUnits.elementAt(i);
            if (u.playerId == 1 && (u.tileX != before[i][0] || u.tileY != before[i][1])) {
                moved++;
            }
        }
        assertTrue(moved > 0);
        // Hit by the computer, then healed on its own castle as its side's turn began.
        assertTrue(leader.hp < 100);
        assertTrue(leader.hp > 0);
    }

    @Test
    public void retreatEndsTheBattleWithAReportAndASecondBattleStartsAfresh() {
        BattleScreen b = startWar(0, 1);
        // Keeps the first hero's number to show that the second battle starts with a different
        // leader.
        byte first = ((byte[]) WarMapScreen.cities[0].queues[0].elementAt(0))[0];
        turnMenu(true);
        waitFor("the report", () -> canvas.currentScreen == map && map.messageShowing);
        assertEquals(1, WarMapScreen.cities[7].owner);
        assertEquals(-1, BattleScreen.battleResult);
        // After the retreat, both attackers are back in the home city's queue 1.
        assertEquals("the heroes went home", 2, WarMapScreen.cities[0].queues[1].size());
        waitFor("the report pages", () -> map.pageCount > 0);
        pressUntil("the map", CENTRE, () -> !map.messageShowing);

        // The same run, a second war from the same city.
        map.selectedCity = 0;
        // Puts one rested hero back at the front of queue 0, so war(0) has a hero to send.
        WarMapScreen.cities[0].queues[0].insertElementAt(WarMapScreen.cities[0].queues[1].elementAt(0), 0);
        war(0);
        // Battle fields such as battleOver are static, so these checks fail if the second battle
        // kept values from the first.
        assertEquals(1, b.turnNumber);
        assertFalse(b.battleOver);
        assertEquals(1 + ((UnitState) WarMapScreen.battles.elementAt(1)).heroes.size(), b.allUnits.size());
        assertEquals(b.castlePositions[0][0], b.sideUnits[0].tileX);
        assertNotEquals(first, b.sideUnits[0].bonusIndex);
    }

    /**
     * Joins the pages without separators, so startsWith can check the report's opening messages.
     */
    static String report() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < map.pageLines.size(); i++) {
            text.append(map.pageLines.elementAt(i));
        }
        return text.toString();
    }

    @Test
    public void battleEndsWhenTheLeaderFallsOrTurnThirtyPasses() {
        BattleScreen b = startWar(0, 1);
        // Marking the leader as down ends the battle at once, with message 38 placed before
        // message 30 in the report.
        b.sideUnits[0].actionState = 3;
        waitFor("the report", () -> canvas.currentScreen == map && map.messageShowing);
        assertTrue(BattleScreen.battleOver);
        assertTrue(report().startsWith(WarMapScreen.messages[38] + WarMapScreen.messages[30]));
        waitFor("the report pages", () -> map.pageCount > 0);
        pressUntil("the map", CENTRE, () -> !map.messageShowing);

        war(0);
        // Pushing the turn counter past 30 ends the battle without a winner, and the city stays
        // with group 1.
        b.turnNumber = 31;
        waitFor("the report", () -> canvas.currentScreen == map && map.messageShowing);
        assertFalse(BattleScreen.battleOver);
        assertTrue(report().startsWith(WarMapScreen.messages[30]));
        assertEquals(1, WarMapScreen.cities[7].owner);
    }

    @Test
    public void restLetsTheComputerActRaisesTheAlertAndAdvancesTheMonth() {
        newGame(0);
        // The first city is weak and every roll is lowest: the neighbour attacks it.
        for (int i = 0; i < WarMapScreen.cities[0].queues[0].size(); i++) {
            ((byte[]) WarMapScreen.cities[0].queues[0].elementAt(i))[1] = 1;
        }
        Tally other = WarMapScreen.cities[2];
        // The expected balance is money plus half the development; 300 money and 400 development
        // give 500.
        int money = other.money + other.development / 2;
        // Every roll returns the lowest value, so the computer's choices are fixed for the test.
        GameCanvas.random = rolls(0);
        openCommand(3, 0);
        waitFor("the alert", () -> map.messageShowing);
        // The first battle entry is the attacker, owned by group 1.
        assertEquals(1, ((UnitState) WarMapScreen.battles.firstElement()).owner);
        waitFor("the alert's pages", () -> map.pageCount > 0);
        pressUntil("the battle", CENTRE, () -> !map.messageShowing);
        playersTurn();
        assertEquals("the player defends", 1, battle().activeSide);
        turnMenu(true);
        waitFor("the report", () -> canvas.currentScreen == map && map.messageShowing);
        // The player retreats from the defence, so city 0 passes to group 1.
        assertEquals(1, WarMapScreen.cities[0].owner);
        pressUntil("the map", CENTRE, () -> !map.messageShowing);
        waitFor("the player's next month", () -> map.screenState == 2 && map.month == 2);
        assertEquals(money, other.money);
    }
}
