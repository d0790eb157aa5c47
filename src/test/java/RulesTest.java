/*
 * Exercises the game's rules directly on live objects: each test starts a game through the
 * harness, parks the game thread on the title and then rewrites maps, units, armies, cities and
 * dice itself. smallMap swaps the real war's terrain for a tiny grid, unit builds units with a
 * hero per side, and rolls fixes every random draw so damage, prisoners and search outcomes can be
 * traced to exact numbers. Shared static state such as WarMapScreen.battles and battleResult is
 * put back in finally blocks so later tests see the game's own.
 */
import static org.junit.Assert.*;

import java.util.Vector;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the jobs rest on: combat, movement, prisoners, city economy, troops and colours. */
public class RulesTest extends GameHarness {

    /** A battle world on a small map; columns are listed left to right, one string a row. */
    BattleScreen smallMap(String... rows) {
        // A real war is started so the battle holds its loaded assets; parking first keeps the
        // game thread from drawing or ticking the map while it is replaced.
        BattleScreen b = startWar(0);
        park();
        b.mapCols = rows[0].length();
        b.mapRows = rows.length;
        // The grid is indexed [column][row], each character minus '0' being the terrain id;
        // "02000" makes column 1 of row 0 terrain 2.
        b.tileMap = new byte[b.mapCols][b.mapRows];
        for (int x = 0; x < b.mapCols; x++) {
            for (int y = 0; y < b.mapRows; y++) {
                b.tileMap[x][y] = (byte) (rows[y].charAt(x) - '0');
            }
        }
        // Drops the real war's units so only those the test creates are on the board.
        b.allUnits = new Vector();
        return b;
    }

    static Unit unit(int type, int side, int x, int y) {
        // The last argument is the hero: side 0 gets hero 1 and side 1 hero 2, which is why the
        // stat checks below read heroStats[1] and heroStats[2].
        return Unit.create((byte) type, (byte) side, x, y, "", (byte) 0, (byte) (1 + side));
    }

    @Test
    public void combatDamageCounterAttackAndLevelUp() throws Exception {
        BattleScreen b = smallMap("00000", "00000");
        Unit attacker = unit(0, 0, 1, 0);
        Unit target = unit(0, 1, 2, 0);
        Unit catapult = unit(7, 1, 1, 1);
        // Stats are scaled by the unit's own hero, not hero 0.
        assertEquals(Unit.statTable[0][0] * (30 + WarMapScreen.heroStats[1][1]) / 100, attacker.attack);
        assertEquals(Unit.armorTable[0] * (30 + WarMapScreen.heroStats[2][0]) / 100, target.armor);
        attacker.hp = 50;
        // With every roll 0, damage is the attacker's hp share of (attack minus armour): 50 hp and
        // a gap of 40 give 20.
        GameCanvas.random = rolls(0);
        int expected = Math.max(0, 50 * (attacker.attack - target.armor) / 100);
        assertEquals(expected, attacker.attackUnit(target));
        assertEquals(100 - expected, target.hp);
        // Experience gained is the target's total stats times the damage dealt.
        assertEquals(target.totalStats() * expected, attacker.experience);
        // Damage never heals and never takes hp below 0.
        target.armor = 1000;
        assertEquals(0, attacker.attackUnit(target));
        target.armor = 0;
        target.hp = 1;
        attacker.hp = 100;
        assertEquals(1, attacker.attackUnit(target));
        assertEquals(0, target.hp);

        // Only a close-combat unit next to the attacker answers.
        target.hp = 100;
        // The attacker stands one column from the target, so its own cell is in reach, one column
        // further is not, and the catapult (type 7) beside it cannot answer at all.
        assertTrue(target.canAttackAt(attacker, attacker.tileX, attacker.tileY));
        assertFalse(target.canAttackAt(attacker, attacker.tileX - 1, attacker.tileY));
        assertFalse(catapult.canAttackAt(attacker, attacker.tileX, attacker.tileY));

        // A level-up spends upgradeCost and keeps the rest: cost plus 5 leaves 5 at level 1, while
        // at level 9 the same cost is refused.
        attacker.experience = attacker.upgradeCost() + 5;
        assertTrue(attacker.tryLevelUp());
        assertEquals(1, attacker.level);
        assertEquals(5, attacker.experience);
        attacker.level = 9;
        attacker.experience = attacker.upgradeCost();
        assertFalse(attacker.tryLevelUp());
    }

    @Test
    public void moveRangePathAndAttackRange() throws Exception {
        // Row 0: plain, woods, plain...; row 1: water, water, water, plain...
        BattleScreen b = smallMap("02000", "55500", "00000");
        Unit foot = unit(0, 0, 0, 0);
        byte[][] grid = new byte[5][3];
        foot.markReachable(grid);
        assertEquals(4, grid[0][0]);
        assertEquals("woods cost 2", 2, grid[1][0]);
        assertEquals(1, grid[2][0]);
        assertEquals("a budget spent to 0 is not a move", 0, grid[3][0]);
        assertEquals("water costs 3", 1, grid[0][1]);
        assertEquals(0, grid[1][1]);
        b.moveMap = grid;
        // buildPath reads the battle's moveMap, so the grid is set first; the path includes both
        // ends, with (1,0) in the middle.
        Vector path = foot.buildPath(0, 0, 2, 0);
        assertEquals(3, path.size());
        assertArrayEquals(new short[] {1, 0}, (short[]) path.elementAt(1));

        // Foot moves to the far corner so it does not block the navy's or archer's cells below.
        foot.setTilePosition(4, 2);
        Unit navy = unit(2, 0, 0, 0);
        Unit enemy = unit(0, 1, 2, 2);
        grid = new byte[5][3];
        navy.markReachable(grid);
        // For the navy (type 2) water costs 1, while the cell holding the side 1 unit stays 0.
        assertEquals("water costs the navy 1", 1, grid[2][1]);
        assertEquals("the enemy's cell is closed", 0, grid[2][2]);

        Unit archer = unit(1, 0, 0, 2);
        // From (0,2) the archer reaches the enemy two columns away; from (0,0) nothing; with 2 as
        // the last argument the same-side foot beside (3,2) is returned.
        assertArrayEquals(new Unit[] {enemy}, archer.findTargets(0, 2, (byte) 0));
        assertEquals("out of reach", 0, archer.findTargets(0, 0, (byte) 0).length);
        assertArrayEquals(new Unit[] {foot}, archer.findTargets(3, 2, (byte) 2));
        Unit catapult = unit(7, 0, 3, 2);
        // The catapult sees nothing from (3,2), next to the enemy, but finds it from (4,1).
        assertEquals("too close for a catapult", 0, catapult.findTargets(3, 2, (byte) 0).length);
        assertArrayEquals(new Unit[] {enemy}, catapult.findTargets(4, 1, (byte) 0));

        // Sent onto a held cell on the map's left edge, a unit takes a free neighbour on the map.
        navy.moveTo(0, 2, false, true);
        assertEquals(0, navy.targetX);
        assertEquals(1, navy.targetY);

        // A map narrower than the screen is centred and drawn without reading past its columns.
        b.viewX = (176 - 5 * 24) / 2;
        b.viewY = 0;
        b.drawMap(Image.createImage(176, 204).getGraphics());

        // A computer unit that chose a spell target shows its range and casts next.
        b.selectedUnit = archer;
        b.moveTargetUnit = null;
        b.moveTargetSpell = foot;
        b.aiState = 4;
        b.handleIdle();
        assertEquals(5, b.aiState);
        assertSame(foot, b.moveTargetSpell);
        b.selectedUnit = null;
        b.moveTargetSpell = null;
        b.aiState = 0;
    }

    /**
     * Each hero entry is {hero id, troops, 0}; the army belongs to the given group.
     */
    static UnitState army(int group, byte[]... heroes) {
        Vector items = new Vector();
        for (byte[] hero : heroes) {
            items.addElement(hero);
        }
        UnitState army = new UnitState(items);
        army.owner = (byte) group;
        return army;
    }

    @Test
    public void prisonersOfABattleFollowTheOdds() throws Exception {
        newGame(0);
        park();
        BattleScreen b = battle();
        // The map's own battle list is swapped out here and restored in finally.
        Vector saved = WarMapScreen.battles;
        try {
            // The defender lost with no target: all but its lord are taken.
            UnitState side0 = army(0, new byte[] {1, 50, 0});
            UnitState side1 = army(1, new byte[] {67, 50, 0}, new byte[] {45, 50, 0});
            WarMapScreen.battles = new Vector();
            WarMapScreen.battles.addElement(side0);
            WarMapScreen.battles.addElement(side1);
            // Result 0 is a defender's loss: hero 45 is taken with its troops set to 0, and the
            // lord 67 stays.
            BattleScreen.battleResult = 0;
            b.resolveCapturedArmies();
            assertEquals(1, side1.heroes.size());
            assertEquals(67, ((byte[]) side1.heroes.elementAt(0))[0]);
            assertEquals(45, ((byte[]) side0.captives.elementAt(0))[0]);
            assertEquals(0, ((byte[]) side0.captives.elementAt(0))[1]);

            // The attacker lost: the lowest roll takes both, the highest neither, and
            // after a retreat only the hero without troops is taken.
            int[][] cases = {{0, 0, 2}, {100, 0, 0}, {0, 1, 1}};
            for (int[] c : cases) {
                GameCanvas.random = rolls(c[0]);
                b.retreated = c[1] == 1;
                side0 = army(0, new byte[] {1, 0, 0}, new byte[] {2, 40, 0});
                side0.pickedLeader = 0;
                side1 = army(1, new byte[] {45, 50, 0});
                WarMapScreen.battles.setElementAt(side0, 0);
                WarMapScreen.battles.setElementAt(side1, 1);
                BattleScreen.battleResult = 1;
                b.resolveCapturedArmies();
                assertEquals("roll " + c[0], c[2], side1.captives.size());
                assertEquals(2 - c[2], side0.heroes.size());
            }

            // Computer against computer: the lowest roll lets the attacker win and take every
            // loser but the lord; the highest takes nobody and only thins the troops.
            GameCanvas.random = rolls(0);
            side0 = army(0, new byte[] {1, 50, 0});
            side1 = army(1, new byte[] {67, 50, 0}, new byte[] {45, 50, 0});
            WarMapScreen.battles.setElementAt(side0, 0);
            WarMapScreen.battles.setElementAt(side1, 1);
            // resolveBattle plays the fight itself; with roll 0 the attacker wins, hero 45 is
            // taken, and lord 67 keeps all 50 troops.
            map.resolveBattle();
            assertEquals(0, BattleScreen.battleResult);
            assertEquals(1, side0.captives.size());
            assertEquals(67, ((byte[]) side1.heroes.elementAt(0))[0]);
            assertEquals(50, ((byte[]) side1.heroes.elementAt(0))[1]);

            GameCanvas.random = rolls(100);
            side0 = army(0, new byte[] {1, 50, 0});
            side1 = army(1, new byte[] {45, 50, 0});
            WarMapScreen.battles.setElementAt(side0, 0);
            WarMapScreen.battles.setElementAt(side1, 1);
            // With roll 100 the defender holds, nobody is captured, and both sides end below 50
            // troops.
            map.resolveBattle();
            assertEquals("the defender holds", 1, BattleScreen.battleResult);
            assertEquals(0, side0.captives.size() + side1.captives.size());
            assertTrue(((byte[]) side0.heroes.elementAt(0))[1] < 50);
            assertTrue(((byte[]) side1.heroes.elementAt(0))[1] < 50);
        } finally {
            WarMapScreen.battles = saved;
            // -1 puts battleResult back to no result for later tests.
            BattleScreen.battleResult = -1;
        }
    }

    @Test
    public void developmentSupplyAndSearchOutcomes() throws Exception {
        newGame(0);
        park();
        // The first hero in city 1's first queue; its stat 0 is set to 80 for the supply figure
        // below.
        Tally city = WarMapScreen.cities[1];
        byte hero = ((byte[]) city.queues[0].elementAt(0))[0];
        byte[] stats = WarMapScreen.heroStats[hero];
        stats[0] = 80;
        city.development = 990;
        city.money = 500;
        // Development 990 plus the gain is capped at 1000, and the 100 spent leaves 400 money.
        assertEquals(24, map.developCity(hero, city, (short) 100));
        assertEquals("capped", 1000, city.development);
        assertEquals(400, city.money);

        city.money = 1000;
        // Supply is 3 times (80 + 40) = 360 when the money covers it; with 300 it is capped at
        // half, 150.
        assertEquals("3 * (80 + 40)", 360, map.calcSupply(hero, city));
        city.money = 300;
        assertEquals("half the money", 150, map.calcSupply(hero, city));

        // Two free heroes and a roll of 0, the lower edge of the first one's weight.
        city.queues[2].removeAllElements();
        city.queues[2].addElement(new byte[] {70, 0, 0});
        city.queues[2].addElement(new byte[] {71, 0, 0});
        map.preferredTarget = null;
        // With roll 0 and two free heroes, the first, 70, becomes preferredTarget and outcome 0 is
        // returned.
        GameCanvas.random = rolls(0);
        assertEquals(0, map.pickBestHero(hero, (byte) 1, (byte) 1));
        assertEquals(70, map.preferredTarget[0]);

        // Searching where no free hero is: gift, villagers, robbers or nothing.
        map.selectedCity = 1;
        city.queues[2].removeAllElements();
        city.money = 1000;
        // Roll 150 gives 150 % 41 = 27, plus 70 is 97: stats 40/90 give outcome 2 and 97 / 2 = 48
        // money, stats 90/40 give outcome 3 and 97 / 12 = 8 soldiers.
        GameCanvas.random = rolls(150);
        stats[0] = 40;
        stats[1] = 90;
        assertEquals(2, map.pickBestHero(hero, (byte) 1, (byte) 1));
        assertEquals((150 % 41 + 70) / 2, map.totalGain);
        assertEquals(1000 + map.totalGain, city.money);
        stats[0] = 90;
        stats[1] = 40;
        int spare = city.soldiers;
        assertEquals(3, map.pickBestHero(hero, (byte) 1, (byte) 1));
        assertEquals((150 % 41 + 70) / 12, map.totalSoldiers);
        assertEquals(spare + map.totalSoldiers, city.soldiers);
        stats[1] = 90;
        city.money = 10;
        // Roll 2 with only 10 money gives outcome 4 and empties the purse; roll 0 gives outcome 5,
        // nothing.
        GameCanvas.random = rolls(2);
        assertEquals(4, map.pickBestHero(hero, (byte) 1, (byte) 1));
        assertEquals(0, city.money);
        GameCanvas.random = rolls(0);
        assertEquals(5, map.pickBestHero(hero, (byte) 1, (byte) 1));
    }

    @Test
    public void tallyTroopsAndTheAverageOfAHundred() {
        Vector a = new Vector(), b = new Vector();
        a.addElement(new byte[] {1, 100});
        a.addElement(new byte[] {2, 100});
        b.addElement(new byte[] {3, 101});
        // 100 + 100 + 101 plus the extra 10 is 311; adding a 50-troop hero drops the average to
        // 351 / 4, under a hundred.
        assertEquals(311, Tally.sumTroops(a, b, 10));
        assertFalse(Tally.needsTroops(a, b));
        b.addElement(new byte[] {4, 50});
        assertTrue(Tally.needsTroops(a, b));
    }

    @Test
    public void recolouredPaletteKeepsAValidPng() {
        byte[] png = GameCanvas.readResourceBytes("unit.png");
        // The chunk type is found as text; the four bytes before it are the chunk's big-endian
        // data length.
        int plte = new String(png, 0, png.length, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf("PLTE");
        int length = (png[plte - 4] & 0xff) << 24 | (png[plte - 3] & 0xff) << 16 | (png[plte - 2] & 0xff) << 8 | png[plte - 1] & 0xff;
        // Mode 0 greys the first four palette entries, mode 1 keeps them and modes 2 and 3 take
        // colorTable rows; the fifth entry stays, and the chunk's CRC over type and data must be
        // rewritten or the image would not decode.
        for (int mode = 0; mode <= 3; mode++) {
            byte[] data = png.clone();
            GameCanvas.recolorPng(data, mode);
            for (int i = 0; i < 4; i++) {
                int[] from = BattleScreen.colorTable[1][i];
                int at = plte + 4 + 3 * i;
                assertEquals(from[0], png[at] & 0xff);
                int[] to = mode == 0 ? grey(from) : mode == 1 ? from : BattleScreen.colorTable[mode][i];
                assertEquals(to[0], data[at] & 0xff);
                assertEquals(to[1], data[at + 1] & 0xff);
                assertEquals(to[2], data[at + 2] & 0xff);
            }
            assertEquals("the light entry stays", 244, data[plte + 4 + 12 + 2 - 2] & 0xff);
            assertEquals(230, data[plte + 4 + 14] & 0xff);
            CRC32 crc = new CRC32();
            crc.update(data, plte, 4 + length);
            int at = plte + 4 + length;
            long stored = (data[at] & 0xffL) << 24 | (data[at + 1] & 0xff) << 16 | (data[at + 2] & 0xff) << 8 | data[at + 3] & 0xff;
            assertEquals(crc.getValue(), stored);
            assertEquals(144, Image.createImage(data, 0, data.length).getWidth());
        }
    }

    static int[] grey(int[] rgb) {
        // Integer mean of the three channels, used for every channel.
        int g = (rgb[0] + rgb[1] + rgb[2]) / 3;
        return new int[] {g, g, g};
    }
}
