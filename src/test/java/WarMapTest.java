/*
 * Drives the war map by key presses and checks the static city, hero and group tables and the
 * screen's fields after each step. Every test first calls newGame for a chosen group, then walks a
 * command with openCommand, press and closeResult, reading map.state, subMenuOpen and messageOpen
 * between steps. A city's heroes sit in Vector queues of byte arrays whose first byte is the hero
 * number and second byte his troops. Queue 1 receives heroes who have acted, queue 2 holds free
 * heroes and queue 3 captives.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 7 to 11, 13 to 16 and 18 to 20: the war map and its commands. */
public class WarMapTest extends GameHarness {

    /**
     * A linear scan that returns true at the first entry whose first byte equals hero, so
     * duplicates don't matter and an empty queue gives false; an entry that isn't a byte array
     * makes the cast throw.
     */
    static boolean holds(Vector queue, int hero) {
        for (int i = 0; i < queue.size(); i++) {
            if (((byte[]) queue.elementAt(i))[0] == hero) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the hero number at row of the city's queue 0; a row past the end throws.
     */
    static byte heroAt(int city, int row) {
        return ((byte[]) WarMapScreen.cities[city].queues[0].elementAt(row))[0];
    }

    /**
     * With group 1 chosen, its lord is found through lordHeroes, only that group is player
     * controlled, and the map opens in screen state 2 on city 7, whose first hero carries 60
     * troops in byte 1.
     */
    @Test
    public void newGameLoadsHeroesAndCitiesAndGivesTheChosenLordToThePlayer() {
        newGame(1);
        assertEquals(80, WarMapScreen.heroStats.length);
        assertEquals(13, WarMapScreen.cities.length);
        assertEquals("曹操", WarMapScreen.heroNames[WarMapScreen.lordHeroes[1]]);
        assertTrue(WarMapScreen.groups[1].playerControlled);
        assertFalse(WarMapScreen.groups[0].playerControlled || WarMapScreen.groups[2].playerControlled);
        assertEquals(6, WarMapScreen.groups[1].cities.size());
        assertEquals(2, map.screenState);
        assertEquals(7, map.selectedCity);
        assertTrue(holds(WarMapScreen.cities[7].queues[0], 67));
        assertEquals(60, ((byte[]) WarMapScreen.cities[7].queues[0].elementAt(0))[1]);
    }

    /**
     * The cursor follows the neighbour table: from city 0, RIGHT gives 10 and UP gives 8, a second
     * UP stays on 8, and LEFT then DOWN returns to 0. The date checks show that moving the cursor
     * doesn't pass a month.
     */
    @Test
    public void arrowsMoveBetweenNeighbouringCities() {
        newGame(0);
        assertEquals(0, map.selectedCity);
        press(RIGHT);
        assertEquals(10, map.selectedCity);
        press(UP);
        assertEquals(8, map.selectedCity);
        press(UP);
        assertEquals("no city above", 8, map.selectedCity);
        press(LEFT);
        press(DOWN);
        assertEquals(0, map.selectedCity);
        assertEquals(210, map.year);
        assertEquals(1, map.month);
        // The command menu opens only on the player's own cities.
        press(UP);
        // City 8 is selected now, so the right soft key leaves screen state 2 instead of opening
        // the menu.
        press(RIGHT_SOFT);
        assertEquals(2, map.screenState);
    }

    @Test
    public void moveTakesCheckedHeroesAndMoneyToAnOwnNeighbour() {
        newGame(0);
        Tally from = WarMapScreen.cities[0], to = WarMapScreen.cities[1];
        // Two more heroes make eleven in the city, one more than may move.
        from.queues[0].addElement(new byte[] {75, 50, 0});
        from.queues[0].addElement(new byte[] {76, 50, 0});
        openCommand(0, 0);
        assertEquals(0, map.state);
        // Confirming with no hero checked keeps state 0 and shows a message instead.
        press(RIGHT);
        press(CENTRE);
        assertEquals("no hero checked", 0, map.state);
        assertTrue(map.messageOpen);
        press(RIGHT);
        // Each row is checked once, so all eleven are marked and the count passes ten.
        for (int row = 0; row < 11; row++) {
            press(CENTRE);
            press(DOWN);
        }
        press(LEFT);
        press(CENTRE);
        assertEquals("more than ten", 0, map.state);
        press(RIGHT);
        // Each DOWN followed by CENTRE unchecks one of the ten rows below the first.
        for (int row = 0; row < 10; row++) {
            press(DOWN);
            press(CENTRE);
        }
        // Only the first hero stays checked.
        press(LEFT);
        press(CENTRE);
        assertEquals(1, map.state);
        // Keeps the chosen hero's number so he can be found in the target city later.
        byte hero = ((byte[]) map.heroList.elementAt(0))[0];
        press(CENTRE);
        assertEquals(2, map.state);
        press(RIGHT);
        // After one RIGHT, the amount offered must be a fifth of the city's money; 500 money gives
        // 100, by integer division.
        short money = map.totalGain;
        assertEquals(from.money / 5, money);
        press(CENTRE);
        assertEquals(5, map.state);
        press(UP);
        press(CENTRE);
        assertEquals("an enemy city is refused", 5, map.state);
        // Two DOWN presses land on city 1, an own neighbour, which the picker accepts.
        press(DOWN, 2);
        assertEquals(1, map.targetCity);
        // Takes both balances before the move, so the transfer can be checked as a difference.
        int fromMoney = from.money, toMoney = to.money;
        press(CENTRE);
        // The moved hero arrives in the target's queue 1, not queue 0.
        assertTrue(holds(to.queues[1], hero));
        assertFalse(holds(from.queues[0], hero));
        assertEquals(fromMoney - money, from.money);
        assertEquals(toMoney + money, to.money);
        closeResult();
        assertFalse(map.subMenuOpen);
    }

    @Test
    public void searchFindsTheCitysFreeHeroWhoJoins() {
        newGame(0);
        press(DOWN);
        Tally city = WarMapScreen.cities[1];
        // City 1 is the one selected by the DOWN above; its first free hero is the one who should
        // join.
        byte free = ((byte[]) city.queues[2].elementAt(0))[0];
        byte delegate = heroAt(1, 0);
        // Sure to find and to persuade: the delegate is wise and the free hero plain.
        WarMapScreen.heroStats[delegate][0] = 127;
        WarMapScreen.heroStats[free][0] = 10;
        WarMapScreen.heroStats[free][1] = 10;
        // The search needs a delegate in state 10, and confirming the first row runs it at once,
        // showing the result in state 6.
        openCommand(0, 1);
        assertEquals(10, map.state);
        press(CENTRE);
        assertEquals(6, map.state);
        assertTrue(holds(city.queues[1], free));
        assertEquals(0, city.queues[2].size());
        // The third stat byte drops to 0 when a hero joins, as the captive test also expects.
        assertEquals(0, WarMapScreen.heroStats[free][2]);
        assertTrue("the delegate has worked", holds(city.queues[1], delegate));
    }

    @Test
    public void developRaisesDevelopmentForTheMoneySpent() {
        newGame(0);
        Tally city = WarMapScreen.cities[0];
        byte hero = heroAt(0, 0);
        int intelligence = WarMapScreen.heroStats[hero][0];
        city.money = 10;
        // With only 10 money, confirming a delegate leaves state 10, and the two left soft keys
        // back out of the command.
        openCommand(0, 2);
        press(CENTRE);
        assertEquals("money too low", 10, map.state);
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        city.money = 1000;
        // At development 1000, its cap, the command doesn't open.
        city.development = 1000;
        openCommand(0, 2);
        assertFalse("development at its cap", map.subMenuOpen);
        city.development = 300;
        press(LEFT_SOFT);
        openCommand(0, 2);
        // The amount picker opens in state 2 at half the delegate's intelligence; 80 intelligence
        // starts it at 40.
        press(CENTRE);
        assertEquals(2, map.state);
        assertEquals(intelligence / 2, map.totalGain);
        // Five RIGHT presses reach the ceiling min(2 * intelligence, 1000); 80 intelligence gives
        // 160.
        press(RIGHT, 5);
        short spent = map.totalGain;
        assertEquals(Math.min(2 * intelligence, 1000), spent);
        press(CENTRE);
        // Evaluated left to right in integers: spending 160 with 80 intelligence gives 40*160/200
        // = 32, then 32*120/100 = 38, so development becomes 338.
        assertEquals(300 + 40 * spent / 200 * (intelligence + 40) / 100, city.development);
        assertEquals(1000 - spent, city.money);
    }

    @Test
    public void conscriptAddsSpareSoldiersForMoneyUntilAThousand() {
        newGame(0);
        Tally city = WarMapScreen.cities[0];
        // More than 1000 spare soldiers keeps the command closed.
        city.soldiers = 1001;
        openCommand(1, 1);
        assertFalse("past 1000 spare soldiers", map.subMenuOpen);
        city.soldiers = 200;
        press(LEFT_SOFT);
        openCommand(1, 1);
        press(CENTRE);
        assertEquals(4, map.state);
        // totalCost is the number of soldiers to be raised, and each costs two money; 150 soldiers
        // cost 300.
        short supply = map.totalCost;
        assertTrue(supply > 0);
        // The count read before these presses is the one applied, so here they leave it unchanged.
        press(RIGHT, 5);
        int money = city.money;
        press(CENTRE);
        assertEquals(200 + supply, city.soldiers);
        assertEquals(money - 2 * supply, city.money);
    }

    @Test
    public void reorganizeSharesTroopsAndKeepsTheRestAsSpare() {
        newGame(0);
        Tally city = WarMapScreen.cities[0];
        int spare = city.soldiers;
        byte[] first = (byte[]) city.queues[0].elementAt(0);
        openCommand(1, 2);
        press(CENTRE);
        assertEquals(3, map.state);
        // Lowering the first hero to 30 troops returns the 20 removed to the city's spare
        // soldiers.
        press(LEFT, 2);
        assertEquals(30, map.troopBuffer[0]);
        press(CENTRE);
        assertEquals(30, first[1]);
        assertEquals(spare + 20, city.soldiers);
    }

    @Test
    public void intelBrowsesTheHeroesOfTheChosenCity() {
        newGame(0);
        openCommand(2, 0);
        assertEquals(5, map.state);
        // UP moves the picker to city 7, whose heroes the list must match.
        press(UP);
        press(CENTRE);
        assertEquals("a delegate for an enemy city", 10, map.state);
        press(CENTRE);
        assertEquals(9, map.state);
        // The list shows every hero of city 7's queue 0, including hero 67.
        assertEquals(WarMapScreen.cities[7].queues[0].size(), map.heroList.size());
        assertTrue(holds(map.heroList, 67));
        press(CENTRE);
        assertFalse(map.subMenuOpen);
        assertEquals("the delegate has worked", 1, WarMapScreen.cities[0].queues[1].size());

        // Without the UP the picker stays on own city 0, so no delegate is asked for and the list
        // opens straight away.
        openCommand(2, 0);
        press(CENTRE);
        assertEquals("no delegate for an own city", 9, map.state);
        assertTrue(holds(map.heroList, 0));
    }

    @Test
    public void captivesAreRefusedWhenNoneAndCanBeBeheaded() {
        newGame(0);
        Tally city = WarMapScreen.cities[0];
        openCommand(2, 1);
        // An empty queue 3 raises a message instead of the captive list.
        assertFalse("no captives", map.subMenuOpen);
        assertTrue(map.messageOpen);
        city.queues[3].addElement(new byte[] {70, 0, 0});
        city.queues[3].addElement(new byte[] {71, 0, 0});
        press(LEFT_SOFT);
        openCommand(2, 1);
        assertEquals(7, map.state);
        // DOWN selects the second captive; the action menu opens in state 8, and its second action
        // removes that captive only.
        press(DOWN);
        assertEquals(71, map.targetHero);
        press(CENTRE);
        assertEquals(8, map.state);
        press(DOWN);
        press(CENTRE);
        assertFalse(holds(city.queues[3], 71));
        assertTrue(holds(city.queues[3], 70));
        closeResult();

        // Recruiting goes through a delegate and either wins the captive over or not.
        openCommand(2, 1);
        // The first CENTRE selects captive 70 and the second takes the first action, which asks
        // for a delegate.
        press(CENTRE);
        press(CENTRE);
        assertEquals(10, map.state);
        press(CENTRE);
        // The outcome depends on chance, so the checks tie the queues and the stat byte together
        // for either result.
        boolean joined = holds(city.queues[1], 70);
        assertEquals(!joined, holds(city.queues[3], 70));
        assertEquals(joined ? 0 : 1, WarMapScreen.heroStats[70][2]);
    }

    @Test
    public void pauseMenuSavesOpensSettingsAndLeavesForTheTitle() throws Exception {
        newGame(0);
        // The left soft key opens the pause menu in screen state 4, and its first item returns to
        // the map.
        press(LEFT_SOFT);
        assertEquals(4, map.screenState);
        press(CENTRE);
        assertEquals("continue", 2, map.screenState);
        press(LEFT_SOFT);
        press(DOWN);
        press(CENTRE);
        // With create set to false, openRecordStore throws if no record store of that name exists,
        // so this line fails the test unless the save was written.
        RecordStore.openRecordStore("sanguo", false).closeRecordStore();
        press(DOWN);
        press(CENTRE);
        assertSame(canvas.titleScreen, canvas.currentScreen);
        assertEquals(1, canvas.titleScreen.pageState);
        // From title page 1 the left soft key returns to the map, and leaving again keeps
        // saveExists set from the earlier save.
        press(LEFT_SOFT);
        assertSame(map, canvas.currentScreen);
        press(DOWN);
        press(CENTRE);
        assertSame(canvas.titleScreen, canvas.currentScreen);
        assertTrue(GameAppBase.saveExists);
    }

    @Test
    public void continueBringsBackTheSavedGroupDateAndCities() {
        newGame(2);
        map.year = 212;
        map.month = 5;
        WarMapScreen.cities[3].money = 1234;
        // Removing a hero gives the saved city a count that differs from a fresh game.
        WarMapScreen.cities[4].queues[0].removeElementAt(0);
        int heroes = WarMapScreen.cities[4].queues[0].size();
        press(LEFT_SOFT);
        press(DOWN);
        press(CENTRE);
        press(DOWN, 2);
        press(CENTRE);
        assertSame(canvas.titleScreen, canvas.currentScreen);

        set(canvas.titleScreen, "menuItem", (byte) 0);
        press(DOWN);
        press(CENTRE);
        // Loading finishes later, so the test polls until the map is back in screen state 2.
        waitFor("the saved game", () -> map.screenState == 2);
        assertTrue(WarMapScreen.groups[2].playerControlled);
        assertEquals(212, map.year);
        assertEquals(5, map.month);
        assertEquals(1234, WarMapScreen.cities[3].money);
        assertEquals(heroes, WarMapScreen.cities[4].queues[0].size());
        assertEquals(2, WarMapScreen.cities[3].owner);
    }

    @Test
    public void takingAllThirteenCitiesEndsTheGameAndDeletesTheSave() {
        newGame(0);
        press(LEFT_SOFT);
        press(DOWN);
        press(CENTRE);
        // checkSave refreshes saveExists from storage after the save above.
        GameAppBase.checkSave();
        assertTrue(GameAppBase.saveExists);
        press(LEFT_SOFT);
        // Each city is removed from its old owner's list before being added to group 0's, so no
        // city is listed twice.
        for (int i = 0; i < 13; i++) {
            Tally city = WarMapScreen.cities[i];
            WarMapScreen.groups[city.owner].cities.removeElement(city);
            city.owner = 0;
            WarMapScreen.groups[0].cities.addElement(city);
        }
        openCommand(3, 0);
        // The other groups' elimination is announced first, then the unification.
        boolean unified = false;
        // The loop runs at most ten times. Each pass waits for a message with pages, records the
        // unified flag and dismisses the message, until the title screen replaces the map.
        for (int i = 0; i < 10 && canvas.currentScreen == map; i++) {
            waitFor("a message", () -> canvas.currentScreen != map || map.messageShowing && map.pageCount > 0);
            unified |= map.unified;
            press(CENTRE);
        }
        assertTrue(unified);
        assertSame(canvas.titleScreen, canvas.currentScreen);
        assertFalse(GameAppBase.saveExists);
    }
}
