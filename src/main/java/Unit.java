/*
 * Models the units on the battle map. loadUnitTable reads the per-type tables from units.bin and
 * sets the shared world, and create relies on both. Units are registered in world.allUnits unless
 * built as placeholders. Combat goes through attackUnit, which combines attackScore, defenseScore
 * and the hp of both sides. Movement is set up by floodFill, which writes remaining budgets into a
 * grid. buildPath or a straight path from moveTo then fills path, and updateMovement walks it a
 * few pixels per call. finishTurn marks the unit done and, on a side whose sideAi is 1, picks the
 * next unit or ends the bout.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Unit extends AnimatedSprite {

    public static byte MAX_UNIT_TYPES = 12;
    public static byte DEFAULT_MOVE_STEP = 6;
    /**
     * Pixels moved per updateMovement call. Tiles are 24 pixels, so a waypoint is reached exactly
     * only when 24 is a multiple of this value; at 6 a tile takes four calls.
     */
    public static byte moveStep = DEFAULT_MOVE_STEP;
    public static BattleScreen world;
    public String title;
    public String name;
    public byte bonusIndex;
    public boolean flagged;
    public short level;
    public int experience;
    /**
     * Rows of byte pairs shared with effects[typeId]. healthBars uses only their count.
     */
    public byte[][] abilities; // effects
    /**
     * Waypoints as short[]{tileX, tileY}. Element 0 is the starting tile.
     */
    public Vector path;
    public short pathIndex;
    public long lastHealTime;
    public byte typeId;
    public byte playerId;
    public short tileX;
    public short tileY;
    public int targetX;
    public int targetY;
    public int attack;
    public int defense;
    public int armor;
    public int hp;  //血量
    /**
     * Values used here: 0 idle, 1 walking path, 2 turn finished and drawn dimmed, 3 hides the hp
     * number, 4 placeholder that is not drawn and cannot attack.
     */
    public byte actionState;
    /**
     * Bit 1 takes 10 from both attackMod and defenseMod and records burnTurn; bit 2 adds 10 to
     * attackMod.
     */
    public byte statusFlags;
    public short attackMod;
    public short defenseMod;
    public boolean isBlinking;
    public boolean blinkVisible;
    public int blinkDuration;
    public long blinkStart;
    public byte extraFlag;
    public byte burnTurn;
    public int moveCounter;
    /**
     * When set, this unit orders the leader onto its own tile each time it stands on a tile
     * boundary.
     */
    public Unit leader;
    public byte groupId;
    public int slotIndex;
    public int buildCost;
    public int scoreBonus;
    /**
     * Per-type tables indexed by typeId, filled by loadUnitTable.
     */
    public static byte[] moveRanges = new byte[MAX_UNIT_TYPES];
    public static byte[][] statTable = new byte[12][2];
    public static byte[] armorTable = new byte[12];
    public static byte[] maxRange = new byte[12];
    public static byte[] minRange = new byte[12];
    public static byte[][][] effects = new byte[12][][];
    public static short[] costTable = new short[12];
    public static final short[] abilityMasks = new short[12];

    private Unit(byte typeId, byte castleOwner, int x, int y, boolean register) {
        super(BattleScreen.unitSprite);
        currentFrame = frameDurations[typeId][0];
        blinkVisible = true;
        groupId = 0;
        this.typeId = typeId;
        actionState = 0;
        tileX = (short) x;
        tileY = (short) y;
        // Pixel position is the tile index times 24.
        setPosition(x * 24, y * 24);
        // bonusIndex is still 0 here, so stats are first scaled by hero row 0.
        recalcStats((byte) 0);
        if (register) {
            world.allUnits.addElement(this);
        }
    }

    /**
     * Each base stat is scaled by (30 + hero stat) / 100: attack and defense use column 1, armor
     * uses column 0. For example, a base attack of 20 with a hero value of 20 gives 20 * 50 / 100
     * = 10. The level is stored, but the scaling does not read it.
     */
    public final void recalcStats(byte newLevel) {
        level = newLevel;
        attack = (statTable[typeId][0] * (30 + WarMapScreen.heroStats[bonusIndex][1])) / 100;
        defense = (statTable[typeId][1] * (30 + WarMapScreen.heroStats[bonusIndex][1])) / 100;
        armor = (armorTable[typeId] * (30 + WarMapScreen.heroStats[bonusIndex][0])) / 100;
    }

    /**
     * Finds the first hero entry {id, hp} across all battles whose id matches and stores the hp
     * there. An id of -1 means no hero and is skipped.
     */
    public static void updateSavedHp(byte id, int value) {
        if (id == -1) {
            return;
        }
        for (int battleIndex = 0; battleIndex < WarMapScreen.battles.size(); battleIndex++) {
            UnitState unitState = (UnitState) WarMapScreen.battles.elementAt(battleIndex);
            for (int itemIndex = 0; itemIndex < unitState.heroes.size(); itemIndex++) {
                byte[] entry = (byte[]) unitState.heroes.elementAt(itemIndex);
                if (entry[0] == id) {
                    entry[1] = (byte) value;
                    return;
                }
            }
        }

    }

    public final void startBlink(int i) {
        isBlinking = true;
        blinkStart = world.nowTime;
        blinkDuration = i;
    }

    public static final Unit create(byte typeId, byte playerId, int x, int y, String name, byte bonusIndex, byte nameId) {
        return create(typeId, playerId, x, y, true, name, bonusIndex, nameId);
    }

    /**
     * bonusIndex doubles as starting hp: 0 gives full hp of 100, and any other value is taken as
     * the hp itself. nameId then becomes the hero row used for stat scaling.
     */
    public static final Unit create(byte typeId, byte playerId, int x, int y, boolean register, String name, byte bonusIndex, byte nameId) {
        Unit unit;

        unit = new Unit(typeId, world.castleTileOwner[playerId], x, y, register);
        unit.typeId = typeId;
        unit.playerId = playerId;
        unit.imageOffset = playerId;
        if (bonusIndex == 0) {
            unit.hp = 100;
        } else {
            unit.hp = bonusIndex;
        }
        unit.abilities = effects[typeId];
        unit.buildCost = Unit.costTable[typeId];
        unit.bonusIndex = nameId;
        // The constructor scaled the stats before the hero was known; they are taken again here,
        // except for a placeholder, whose nameId of -1 names no hero.
        if (nameId != -1) {
            unit.recalcStats((byte) 0);
        }
        unit.title = name;
        // A type-9 unit takes the next free slot in its side's sideUnitsPerSide array, and the
        // side's count grows by one.
        if (typeId == 9) {
            unit.setGroup(world.castleTileOwner[playerId] - 1);
            unit.slotIndex = world.sideUnitCount[playerId];
            world.sideUnitsPerSide[playerId][unit.slotIndex] = unit;
            world.sideUnitCount[playerId]++;
        }
        return unit;
    }

    public final void remove() {
        // Only registered units are in this list; removing a placeholder changes nothing.
        world.allUnits.removeElement(this);
    }

    public final void setGroup(int side) {
        groupId = (byte) side;
        name = "英雄名";
    }

    public final int attackScore(Unit target) {
        return attackScore(target, tileX, tileY);
    }

    /**
     * Starts from attackMod and adds 15 for ability bit 64 against a target with bit 1, 15 for
     * type 4 against type 10, 10 for ability bit 2 on terrain 5 and 25 on tile 34. The tile is
     * passed in, so a move can be scored before it is made. For example, a burned unit (attackMod
     * -10) on tile 34 scores 15.
     */
    public final int attackScore(Unit target, int x, int y) {
        int score = attackMod;
        if (target != null) {
            if (hasAbility((short) 64) && target.hasAbility((short) 1)) {
                score += 15;
            }
            if (typeId == 4 && target.typeId == 10) {
                score += 15;
            }
        }
        if (hasAbility((short) 2) && world.terrainAt(x, y) == 5) {
            score += 10;
        }
        if (world.tileMap[x][y] == 34) {
            score += 25;
        }

        return score;
    }

    public final int defenseScore(Unit attacker) {
        return defenseScoreAt(attacker, tileX, tileY);
    }

    public final int defenseScoreAt(Unit attacker, int x, int y) {
        byte terrain = world.terrainAt(x, y);
        // Base defense is defenseMod plus the BattleScreen.terrainCost entry for the terrain under
        // (x, y).
        int score = defenseMod + BattleScreen.terrainCost[terrain];
        if (hasAbility((short) 2) && terrain == 5) {
            score += 15;
        }
        if (world.tileMap[x][y] == 34) {
            score += 15;
        }
        return score;
    }

    public final int attackUnit(Unit target) {
        int rawDamage;

        // Raw damage is a roll between attack and defense, plus attackScore, minus the target's
        // armor and defenseScore. It is then scaled by the attacker's hp percentage. For example,
        // a roll of 30 with a score of 10 against armor 8 and defense 12 gives 20; at 50 hp the
        // attacker deals 10.
        rawDamage = GameCanvas.randomRange(attack, defense) + attackScore(target) - (target.armor + target.defenseScore(this));
        rawDamage = (hp * rawDamage) / 100;
        // Clamping to the range 0 through target.hp means hp never goes negative and experience is
        // never lost.
        if (rawDamage < 0) {
            rawDamage = 0;
        } else if (rawDamage > target.hp) {
            rawDamage = target.hp;
        }
        target.hp -= rawDamage;
        experience += target.totalStats() * rawDamage;
        // In debug mode a target on a side whose sideAi is 1 gets the damage back, but the full
        // amount is still returned and counted as experience.
        if (GameCanvas.debugMode && world.sideAi[target.playerId] == 1) {
            target.hp += rawDamage;
        }
        // Mirrors the new hp into the saved hero entry, so it persists beyond this battle.
        updateSavedHp(target.bonusIndex, target.hp);
        return rawDamage;
    }

    public final int totalStats() {
        return attack + defense + armor;
    }

    public final int upgradeCost() {
        // Two thirds of 100 times the stat total; a total of 30 costs 2000 experience.
        return (2 * (100 * totalStats())) / 3;
    }

    public final boolean tryLevelUp() {
        int cost;

        // Level 9 is the cap; beyond it experience only accumulates.
        if (level < 9) {
            cost = upgradeCost();
            if (experience >= cost) {
                experience -= cost;
                recalcStats((byte) (level + 1));
                return true;
            }
        }
        return false;
    }

    public final boolean canAttackAt(Unit target, int x, int y) {
        // Allows only orthogonally adjacent tiles, and only for types whose minimum range is 1.
        return actionState != 4 && hp > 0 && Math.abs(tileX - x) + Math.abs(tileY - y) == 1 && minRange[typeId] == 1;
    }

    public final void addStatus(byte type) {
        statusFlags |= type;
        recalcStatusBonus();
        if (type == 1) {
            // Records the side that was active when the burn was applied.
            burnTurn = world.activeSide;
        }

    }

    public final void removeStatus(byte type) {
        statusFlags = (byte) (statusFlags & (~type));
        recalcStatusBonus();
    }

    /**
     * Rebuilds both modifiers from zero, so setting or clearing a bit never stacks an effect
     * twice.
     */
    public final void recalcStatusBonus() {
        attackMod = 0;
        defenseMod = 0;
        if ((statusFlags & 1) != 0) {
            attackMod = (short) (attackMod - 10);
            defenseMod = (short) (defenseMod - 10);
        }
        if ((statusFlags & 2) != 0) {
            attackMod = (short) (attackMod + 10);
        }
    }

    public final void setTilePosition(int x, int y) {
        tileX = (short) x;
        tileY = (short) y;
        posX = (short) (x * 24);
        posY = (short) (y * 24);

    }

    public final int healthBars() {
        int output;
        // Splits 100 hp into one bar per effect row and rounds up a partial bar. With 3 rows the
        // step is 33, so 50 hp gives 1 bar plus 1 for the remainder of 17, which is 2. Full hp
        // skips the rounding, so 100 gives 3.
        int step = 100 / abilities.length;
        output = hp / step;
        if (hp != 100 && hp % step > 0) {
            output++;
        }


        return output;
    }

    public final int threatAt(int x, int y, Unit attacker) {
        // Scores this unit at a candidate tile as the sum of its stats and positional bonuses,
        // scaled by its hp percentage.
        return (hp * (attack + defense + armor + attackScore(attacker, x, y) + defenseScoreAt(attacker, x, y))) / 100;
    }

    /**
     * Marks 127 on every in-map tile whose Manhattan distance from (cx, cy) lies between the
     * type's minimum and maximum range. Tiles holding a positive move budget are left as they are,
     * so reachable tiles stay distinguishable from attack-only tiles.
     */
    public final void markThreatRange(byte[][] grid, int cx, int cy) {
        int endX;
        byte minRangeVal = minRange[typeId];
        byte maxRangeVal = maxRange[typeId];
        int startX = cx - maxRangeVal;
        if (startX < 0) {
            startX = 0;
        }
        int startY = cy - maxRangeVal;
        if (startY < 0) {
            startY = 0;
        }
        endX = cx + maxRangeVal;
        if (endX >= world.mapCols) {
            endX = world.mapCols - 1;
        }
        int endY = cy + maxRangeVal;
        if (endY >= world.mapRows) {
            endY = world.mapRows - 1;
        }
        for (int x = startX; x <= endX; x++) {
            for (int y = startY; y <= endY; y++) {
                int dist;
                if ((dist = Math.abs(x - cx) + Math.abs(y - cy)) >= minRangeVal && dist <= maxRangeVal && grid[x][y] <= 0) {
                    grid[x][y] = 127;
                }
            }
        }
    }

    public final void markAttackZone(byte[][] grid) {
        // Units with ability bit 512 threaten only from where they stand. Other units threaten
        // from every reachable tile; tiles already set to 127 are skipped as sources.
        if (hasAbility((short) 512)) {
            markThreatRange(grid, tileX, tileY);
        } else {
            markReachable(grid);
            for (int x = 0; x < world.mapCols; x++) {
                for (int y = 0; y < world.mapRows; y++) {
                    if (grid[x][y] > 0 && grid[x][y] != 127) {
                        markThreatRange(grid, x, y);
                    }
                }
            }
        }
    }

    public final Unit[] findTargets(int x, int y, byte type) {
        return findTargets(x, y, minRange[typeId], maxRange[typeId], type);
    }

    /**
     * Scans the clamped square around (x, y) and keeps tiles within the distance band. Mode 0
     * gathers units whose side faces differently, mode 1 gathers units found with find kind 1, and
     * mode 2 gathers units of the same side, including this unit itself when the minimum range is
     * 0. Returns null if anything throws.
     */
    public final Unit[] findTargets(int x, int y, int minRange, int maxRange, byte type) {
        try {
            Vector result = new Vector();

            int startX = x - maxRange;
            if (startX < 0) {
                startX = 0;
            }

            int startY = y - maxRange;
            if (startY < 0) {
                startY = 0;
            }

            int endX = x + maxRange;
            if (endX >= world.mapCols) {
                endX = world.mapCols - 1;
            }

            int endY = y + maxRange;
            if (endY >= world.mapRows) {
                endY = world.mapRows - 1;
            }

            for (int i = startX; i <= endX; i++) {
                for (int j = startY; j <= endY; j++) {
                    int dist;
                    if ((dist = Math.abs(i - x) + Math.abs(j - y)) >= minRange && dist <= maxRange) {
                        if (type == 0) {

                            Unit enemy;
                            if ((enemy = world.findUnit(i, j, (byte) 0, (byte) -1)) != null) {
                                if (world.sideFacing[enemy.playerId] != world.sideFacing[playerId]) {
                                    result.addElement(enemy);
                                }

                            } else if (typeId == 7 && world.terrainAt(i, j) == 8 && world.tileMap[i][j] >= world.tileOffset && !world.belongsToSide(i, j, world.sideFacing[playerId])) {
                                enemy = Unit.create((byte) 0, (byte) 0, i, j, false, "", (byte) 100, (byte) -1);
                                enemy.typeId = -1;
                                enemy.actionState = 4;
                                result.addElement(enemy);
                            }

                        } else if (type == 1) {

                            Unit enemy;
                            if ((enemy = world.findUnit(i, j, (byte) 1, (byte) -1)) != null) {
                                result.addElement(enemy);
                            }

                        } else if (type == 2) {

                            Unit enemy;
                            if ((enemy = world.findUnit(i, j, (byte) 0, (byte) -1)) != null && world.sideFacing[enemy.playerId] == world.sideFacing[playerId]) {
                                result.addElement(enemy);
                            }

                        }

                    }

                }
            }
            Unit units[] = new Unit[result.size()];
            result.copyInto(units);
            return units;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public final void moveTo(int x, int y, boolean buildPath) {
        moveTo(x, y, buildPath, false);
    }

    public final void moveTo(int x, int y, boolean buildPath, boolean findAltTile) {
        if (buildPath) {
            path = buildPath(tileX, tileY, x, y);
        } else {


            // When the destination is occupied, its four orthogonal neighbours are tried in the
            // order left, above, below and right; the first one inside the map without a unit
            // becomes the destination.
            if (findAltTile && world.findUnit(x, y, (byte) 0, (byte) -1) != null) {
                boolean foundAlt = false;
                for (int checkX = x - 1; checkX <= x + 1; checkX++) {
                    for (int checkY = y - 1; checkY <= y + 1; checkY++) {
                        if (checkX >= 0 && checkY >= 0 && checkX < world.mapCols && checkY < world.mapRows
                                && ((checkX != x || checkY != y) && checkX == x || checkY == y)) {
                            if (world.findUnit(checkX, checkY, (byte) 0, (byte) -1) == null) {
                                x = checkX;
                                y = checkY;
                                foundAlt = true;
                                break;
                            }
                        }
                    }
                    if (foundAlt) {
                        break;
                    }
                }
            }



            // The straight path moves along x first, then y. From (2,3) to (4,1) it is (2,3),
            // (3,3), (4,3), (4,2), (4,1).
            path = new Vector();
            short[] position = {
                tileX, tileY
            };
            path.addElement(position);
            short currentX = tileX;
            int xDist;
            if ((xDist = Math.abs(x - tileX)) > 0) {
                int xStep = (x - tileX) / xDist;
                for (int step = 0; step < xDist; step++) {
                    currentX += xStep;
                    short[] nextPos = {
                        currentX, tileY
                    };
                    path.addElement(nextPos);
                }
            }
            short currentY = tileY;
            int yDist;
            if ((yDist = Math.abs(y - tileY)) > 0) {
                int yStep = (y - tileY) / yDist;
                for (int step = 0; step < yDist; step++) {
                    currentY += yStep;
                    short[] nextPos = {
                        currentX, currentY
                    };
                    path.addElement(nextPos);
                }
            }
        }
        targetX = x;
        targetY = y;
        // Index 0 is the tile the unit already stands on, so walking starts at the next waypoint.
        pathIndex = 1;
        actionState = 1;
    }

    // Walks back from the destination along the highest remaining move budget.
    public final Vector buildPath(int startX, int startY, int destX, int destY) {
        // Recurses from the destination toward the start, each time stepping to the neighbour with
        // the largest moveMap value. Ties go to up, then down, left and right, and off-map
        // neighbours count as 0. This only reaches the start if moveMap holds the budgets from a
        // floodFill rooted there, since budgets grow toward the origin. The start tile is element
        // 0 and each level appends its own tile, so the vector comes back in walking order.
        // Returns null on any exception.
        try {
            int maxNeighbor;
            Vector resultPath = null;
            short[] pos = {
                (short) destX, (short) destY
            };
            if (startX == destX && startY == destY) {
                Vector path = new Vector();
                path.addElement(pos);
                return path;
            }
            byte upneighbor = 0;
            byte downneighbor = 0;
            byte leftneighbor = 0;
            byte rightneighbor = 0;

            if (destY > 0) {
                upneighbor = world.moveMap[destX][destY - 1];
            }
            if (destY < world.mapRows - 1) {
                downneighbor = world.moveMap[destX][destY + 1];
            }
            if (destX > 0) {
                leftneighbor = world.moveMap[destX - 1][destY];
            }
            if (destX < world.mapCols - 1) {
                rightneighbor = world.moveMap[destX + 1][destY];
            }
            maxNeighbor = Math.max(Math.max(upneighbor, downneighbor), Math.max(leftneighbor, rightneighbor));
            if (maxNeighbor == upneighbor) {
                resultPath = buildPath(startX, startY, destX, destY - 1);
            } else if (maxNeighbor == downneighbor) {
                resultPath = buildPath(startX, startY, destX, destY + 1);
            } else if (maxNeighbor == leftneighbor) {
                resultPath = buildPath(startX, startY, destX - 1, destY);
            } else if (maxNeighbor == rightneighbor) {
                resultPath = buildPath(startX, startY, destX + 1, destY);
            }

            resultPath.addElement(pos);
            return resultPath;
        } catch (Exception e) {
            System.out.println("c1    m_vector_IIII");
            e.printStackTrace();
            return null;
        }
    }

    public final void markReachable(byte[][] grid) {
        // The grid must hold values below the starting budget, for example zeros, or nothing is
        // marked.
        floodFill(grid, tileX, tileY, moveRanges[typeId], -1, typeId, playerId, false);
    }

    /**
     * Depth-first fill that stores in each tile the largest remaining move budget that reaches it;
     * a tile is re-entered only when a larger budget arrives. fromDir stops an immediate step
     * back: 1 up, 2 down, 4 left, 8 right, and each neighbour receives the opposite code. For
     * example, a budget of 6 entering a tile that costs 2 leaves 4 there. In mark mode the first
     * unoccupied tile reached returns true, and that result ends the search at every level.
     */
    public static final boolean floodFill(byte[][] grid, int x, int y, int budget, int fromDir, byte type, byte player, boolean mark) {
        if (budget > grid[x][y]) {
            grid[x][y] = (byte) budget;
            if (mark && world.findUnit(x, y, (byte) 0, (byte) -1) == null) {
                return true;
            }
            int remaining;
            if (fromDir != 1 && (remaining = budget - terrainCost(x, y - 1, type, player)) >= 0 && floodFill(grid, x, y - 1, remaining, 2, type, player, mark) && mark) {
                return true;
            }
            if (fromDir != 2 && (remaining = budget - terrainCost(x, y + 1, type, player)) >= 0 && floodFill(grid, x, y + 1, remaining, 1, type, player, mark) && mark) {
                return true;
            }
            if (fromDir != 4 && (remaining = budget - terrainCost(x - 1, y, type, player)) >= 0 && floodFill(grid, x - 1, y, remaining, 8, type, player, mark) && mark) {
                return true;
            }
            if (fromDir != 8 && (remaining = budget - terrainCost(x + 1, y, type, player)) >= 0 && floodFill(grid, x + 1, y, remaining, 4, type, player, mark) && mark) {
                return true;
            }
        }
        return false;
    }

    public static final int terrainCost(int tileX, int tileY, byte unitType, byte playerId) {
        if (tileX < 0 || tileY < 0 || tileX >= world.mapCols || tileY >= world.mapRows) {
            // Off-map and enemy-held tiles cost far more than any byte budget of at most 127, so
            // they are never entered.
            return 10000;
        }
        Unit occupant;
        if ((occupant = world.findUnit(tileX, tileY, (byte) 0, (byte) -1)) != null && world.sideFacing[occupant.playerId] != world.sideFacing[playerId]) {
            return 1000;
        }
        byte tile = world.terrainAt(tileX, tileY);
        // Type 11 cannot enter terrain 4. Units with ability bit 2 cross terrain 5 for 1.
        // Everything else pays the BattleScreen.terrainDefense entry.
        if (unitType == 11) {
            if (tile == 4) {
                return 1000;
            }
        } else if (hasAbility(unitType, (short) 2) && tile == 5) {
            return 1;
        }
        return BattleScreen.terrainDefense[tile];
    }

    public final void updateMovement() {
        if (isBlinking) {
            if (world.nowTime - blinkStart >= blinkDuration) {
                isBlinking = false;
            } else {
                // Visibility toggles on every call until the blink duration has passed in
                // world.nowTime units.
                blinkVisible = !blinkVisible;
            }
        }
        short[] yx;
        if (actionState == 1) {
            // Once every waypoint is consumed, the tile is taken back from the pixel position and
            // the unit returns to idle.
            if (pathIndex >= path.size()) {
                actionState = 0;
                tileX = (short) (posX / 24);
                tileY = (short) (posY / 24);
                path = null;
                pathIndex = 0;
            } else {
                if (leader != null && posX % 24 == 0 && posY % 24 == 0) {
                    leader.moveTo(tileX, tileY, false);
                }
                yx = (short[]) path.elementAt(pathIndex);
                int targetX = yx[0] * 24;
                int targetY = yx[1] * 24;
                AnimatedSprite smoke = null;
                if (leader == null) {
                    moveCounter += 1;
                    // At a step of 6 this spawns smoke every 24 / 6 / 2 = 2 calls. Followers spawn
                    // no smoke.
                    if (moveCounter >= 24 / moveStep / 2) {
                        smoke = world.spawnEffect(world.smokeSparkSprite, posX, posY, 0, 0, 1, GameCanvas.randomRange(1, 4) * 50);
                        moveCounter = 0;
                    }
                }
                // Only one axis moves per call, x before y, matching the waypoint order so motion
                // stays orthogonal.
                if (targetX < posX) {
                    posX -= moveStep;
                    if (smoke != null) {
                        smoke.setPosition(posX + anchorX, posY + anchorY - smoke.anchorY);
                    }
                } else if (targetX > posX) {
                    posX += moveStep;
                    if (smoke != null) {
                        smoke.setPosition(posX - smoke.anchorX, posY + anchorY - smoke.anchorY);
                    }
                } else if (targetY < posY) {
                    posY -= moveStep;
                    if (smoke != null) {
                        smoke.setPosition(posX + (anchorX - smoke.anchorX) / 2, (posY + anchorY));
                    }
                } else if (targetY > posY) {
                    posY += moveStep;
                    if (smoke != null) {
                        smoke.setPosition(posX + (anchorX - smoke.anchorX) / 2, (posY - smoke.anchorY));
                    }
                }
                // The tile and waypoint index advance only when the pixel position lands exactly
                // on the waypoint.
                if (posX == targetX && posY == targetY) {
                    tileX = yx[0];
                    tileY = yx[1];
                    pathIndex++;
                }
            }
            super.setPosition(posX, posY);
            nextFrame();
        } else if (actionState == 0 && world.nowTime - lastHealTime >= 200L) {
            nextFrame();
            lastHealTime = world.nowTime;
        }
    }

    public static final boolean hasAbility(byte type, short ability) {
        // Ability bits are set by loadUnitTable from bit indexes: an index of 6 sets bit 64.
        return (abilityMasks[type] & ability) != 0;
    }

    public final boolean hasAbility(short ability) {
        return hasAbility(typeId, ability);
    }

    public final void finishTurn() {
        Unit capturedUnit;
        // State 2 makes draw render the unit dimmed.
        actionState = 2;
        // A unit found with find kind 1 on the tile just reached is removed from the world.
        if ((capturedUnit = world.findUnit(tileX, tileY, (byte) 1, (byte) -1)) != null) {
            capturedUnit.remove();
        }
        if (hasAbility((short) 256)) {
            // With ability bit 256, allies 1 to 2 tiles away (never the unit itself) get status
            // bit 2, worth 10 attack, plus a spark effect.
            Unit[] allies = findTargets(tileX, tileY, 1, 2, (byte) 2);
            for (int index = 0; index < allies.length; index++) {
                allies[index].addStatus((byte) 2);
                world.spawnEffect(world.sparkEffectSprite, allies[index].posX, allies[index].posY, 0, 0, 1, 50);
            }
        }
        if (world.sideAi[playerId] == 1) {
            // On a side whose sideAi is 1, the next unit to act is looked up with find kind 3.
            // When none is left, the bout ends: menus reset, the turn count rises, any killed unit
            // is removed and selection restarts.
            world.hoverUnit = world.findUnit(0, 0, (byte) 3, playerId);
            if (world.hoverUnit != null) {
                world.centerCursorOn(world.hoverUnit.tileX, world.hoverUnit.tileY);
            } else {
                System.out.println("end bout  ");
                world.replyMenuOpen = false;
                world.replyIsRetreat = false;
                world.turnNumber++;
                if (world.killedUnit != null) {
                    world.killedUnit.remove();
                }
                world.startSelecting();
            }
        }
    }

    public final void drawUndimmed(Graphics graphics, int screenX, int screenY) {
        draw(graphics, screenX, screenY, false);
    }

    public final void draw(Graphics graphics, int screenX, int screenY, boolean dimmed) {
        if (actionState == 4) {
            return;
        }
        byte savedOffset;
        // Blinking shifts the sprite 2 pixels left or right on alternate calls.
        if (isBlinking) {
            int blinkOffset = 0;
            if (blinkVisible) {
                blinkOffset = -2;
            } else {
                blinkOffset = 2;
            }
            super.drawFrame(graphics, screenX + blinkOffset, screenY + GameCanvas.nextRandom() % 1, typeId);
        } else if (dimmed || actionState == 2) {
            // imageOffset is swapped to 2 only for this call and restored afterwards, so the unit
            // keeps its side's imageOffset.
            savedOffset = imageOffset;
            imageOffset = (byte) 2;
            drawAtFrame(graphics, screenX, screenY, typeId);
            imageOffset = savedOffset;
        } else {
            super.drawFrame(graphics, screenX, screenY, typeId);
        }
    }

    public final void drawHp(Graphics graphics, int screenX, int screenY) {
        int displayX = posX + screenX;
        int displayY = posY + screenY;
        // hp is shown as ten times its value, so 45 appears as 450. Full-health units and units in
        // state 3 show nothing.
        if (actionState != 3 && hp < 100) {
            GameCanvas.drawBitmapText(graphics, "" + hp * 10, displayX, displayY + anchorY - 7, 0);
        }
    }

    public static final void loadUnitTable(BattleScreen world) {
        try {
            // The world is set before reading, so it is in place even if the file fails to load.
            Unit.world = world;
            DataInputStream dis = new DataInputStream(GameCanvas.openResource("units.bin"));
            // Each of the 12 records holds these bytes: move range, attack, defense, armor,
            // maximum range and minimum range. Then come a short cost, an effect count with that
            // many byte pairs, and an ability count with that many bit indexes.
            for (int unitType = 0; unitType < 12; unitType++) {
                moveRanges[unitType] = dis.readByte();
                statTable[unitType][0] = dis.readByte();
                statTable[unitType][1] = dis.readByte();
                armorTable[unitType] = dis.readByte();
                maxRange[unitType] = dis.readByte();
                minRange[unitType] = dis.readByte();
                costTable[unitType] = dis.readShort();
                byte effectCount = dis.readByte();
                effects[unitType] = new byte[effectCount][2];
                for (int effectIndex = 0; effectIndex < effectCount; effectIndex++) {
                    effects[unitType][effectIndex][0] = dis.readByte();
                    effects[unitType][effectIndex][1] = dis.readByte();
                }
                byte abilityCount;
                for (abilityCount = dis.readByte(); abilityCount > 0; abilityCount--) {
                    abilityMasks[unitType] |= 1 << dis.readByte();
                }
            }
            dis.close();
            for (int i = 0; i < armorTable.length; i++) {
                System.out.println(armorTable[i]);
            }
            // Types 9 and 8 reuse type 0's effect rows, so they get the same number of health
            // bars.
            effects[9] = effects[0];
            effects[8] = effects[0];
        } catch (Exception e) {
            System.out.println("GameUnit_void a(i i1)");
            e.printStackTrace();
        }
    }

}
