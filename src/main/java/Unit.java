/*
 * Represents one map unit of a tile-based tactics battle as a Sprite, with its stats, an inventory
 * Vector of {kind, uses} byte pairs, its equipment, status bits and walk state, plus static tables
 * and helpers for items, combat formulas, spawning and movement. Most code reads the shared static
 * world, which must be assigned before any Unit is built, and the statics gold, hardMode, leader
 * and maxStats change formulas for every unit at once. Movement runs in two phases: moveTo stores
 * a Vector of tile steps and sets state 1, then update, called each tick, slides the pixel
 * position by stepSize toward each step until the list is used up. New units get their raw stats
 * and item fields first and then initStats, which derives health, tier, names, classMask and the
 * equipped item in that order. Combat values chain together: power sums valueOf, armorPower and
 * shieldPower, which in turn use attackValue, evadeChance, both defenseRating overloads and
 * attackRoll.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * posX, posY, width, height, graphic, setLocation, nextFrame and paint are not declared here, so
 * they come from the Sprite base class.
 */
public final class Unit extends Sprite {
    /**
     * Read by useItem, spawnRandom, initStats, shieldValue, getAttackChance and xpBonus, so
     * switching it changes experience gain, enemy enhancement, named spawns, speed-based defense
     * and the getAttackChance result for all units together.
     */
    public static boolean hardMode = false;
    public static byte tierCounter;

    /**
     * When set, team 1 units gain half their gap to this unit's stats in itemBonus, and in hard
     * mode half of its xpBonus points in xpBonus; null turns both off.
     */
    public static Unit leader;

    // Constants
    public static final byte[] levelThresholds = {    // level required for a class change, by unit type % 3
            7,
            14,
            100
    };

    /**
     * Columns follow the stat order used throughout: power, accuracy, evasion, armor, speed,
     * morale, maxHealth, then a last column spawnRandom never reads. Column 6 also replaces a
     * maxHealth that wrapped negative in its byte cast.
     */
    public static final byte[] statCaps = {            // caps for randomly spawned unit stats
            30,
            30,
            30,
            30,
            30,
            30,
            60,
            10
    };

    /**
     * Indexed directly by typeId, so it needs entries for all types 0-26; a matching item moves
     * the type to typeId + 1 through advanceClass. The third type of each group holds -1, which no
     * kind in 59-66 can equal, so canActOn never allows a change from those types.
     */
    public static final byte[] classChangeItems = {        // class-change item for each unit type (-1: none)
            62, 66, -1, // types 0-2
            61, 65, -1, // types 3-5
            60, 64, -1, // types 6-8
            61, 65, -1, // types 9-11
            59, 63, -1, // types 12-14
            60, 64, -1, // types 15-17
            -1, -1, -1, // types 18-20
            -1, -1, -1, // types 21-23
            -1, -1, -1, // types 24-26
    };

    /**
     * One row per kind 1-46, read through statValue. By use in this class, column 0 is the
     * weapon's added attack (and the heal of magic kinds), 1 adds to evadeChance, 2 adds to the
     * three-argument defenseRating, 3 and 4 are the minimum and maximum Manhattan range, 5 is
     * subtracted in attackRoll and 6 is the default number of uses. Example: kind 25 (row 24)
     * reaches distance 2 only, since columns 3 and 4 are both 2.
     */
    public static final byte[][] itemStats = {            // item stats, indexed by item kind - 1
            {6, 70, 0, 1, 1, 4, 50},
            {9, 60, 0, 1, 1, 6, 40},
            {7, 90, 20, 1, 1, 3, 24},
            {12, 80, 0, 1, 1, 4, 25},
            {8, 65, 0, 1, 2, 7, 23},
            {14, 80, 0, 1, 1, 3, 20},
            {12, 85, 7, 1, 1, 3, 28},
            {7, 70, 5, 1, 1, 4, 20},
            {16, 100, 10, 1, 1, 3, 35},
            {9, 70, 0, 1, 1, 5, 40},
            {8, 85, 0, 1, 1, 7, 55},
            {10, 100, 20, 1, 1, 7, 28},
            {12, 100, 0, 1, 1, 6, 32},
            {10, 55, 7, 1, 2, 7, 20},
            {10, 68, 0, 1, 2, 9, 30},
            {17, 100, 0, 1, 1, 13, 30},
            {9, 80, 0, 1, 1, 8, 48},
            {9, 60, 0, 1, 1, 9, 88},
            {14, 50, 0, 1, 1, 13, 52},
            {10, 54, 0, 1, 2, 7, 32},
            {2, 45, 12, 1, 1, 7, 14},
            {18, 25, 7, 1, 1, 17, 20},
            {20, 78, 0, 1, 1, 15, 40},
            {14, 70, 0, 1, 1, 11, 48},
            {6, 70, 0, 2, 2, 5, 40},
            {10, 65, 0, 2, 2, 8, 35},
            {13, 80, 0, 2, 2, 6, 28},
            {10, 75, 5, 2, 2, 10, 25},
            {8, 65, 0, 2, 3, 14, 15},
            {7, 100, 20, 2, 2, 14, 23},
            {16, 80, 7, 2, 3, 10, 30},
            {10, 70, 0, 2, 2, 8, 60},
            {8, 70, 0, 1, 2, 6, 30},
            {13, 54, 8, 1, 2, 10, 25},
            {7, 80, 5, 1, 2, 4, 30},
            {10, 75, 0, 1, 2, 8, 30},
            {6, 84, 0, 2, 3, 5, 30},
            {11, 70, 8, 2, 3, 16, 18},
            {1, 55, 0, 1, 100, 20, 10},
            {5, 80, 0, 1, 3, 10, 99},
            {10, 100, 0, 1, 1, 4, 23},
            {10, 100, 0, 1, 100, 4, 18},
            {5, 100, 0, 1, 1, 4, 18},
            {6, 100, 0, 1, 1, 4, 4},
            {6, 100, 0, 1, 1, 4, 15},
            {6, 100, 0, 1, 1, 4, 10},
    };

    /**
     * 71 entries for kinds 1-71, returned by statValue as stat 7; kinds 47-71 have a price here
     * though they have no itemStats row.
     */
    public static final short[] itemPrices = {            // price, indexed by item kind - 1
            1000, 1500, 3880, 3500, 3650, 8000, 8000, 5000, 12000, 7500, 1200, 4500, 3800, 4500, 1500, 15000,
            6800, 980, 1560, 2560, 3320, 5000, 18000, 5500, 1200, 2300, 2980, 6000, 3500, 2300, 9000, 4800,
            3000, 4500, 2800, 4000, 2400, 4800, 8880, 10000, 2500, 5500, 5000,
            10000, 10000, 10000, 1200, 3000, 4000, 5000,
            10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000,
            10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000,
    };

    // World reference
    public static World world;

    /**
     * stepSize must divide 24, because update only finishes a step when the pixel position equals
     * the step's tile position exactly; at 12 a unit crosses one tile in two update calls.
     */
    public static byte defaultStepSize = 12;
    /**
     * update reads only this value, so changing it alters every unit's walking speed at once.
     */
    public static byte stepSize = defaultStepSize;

    /**
     * Counts update calls between smoke puffs and is reset to 0 after each puff.
     */
    public int stepCounter;
    /**
     * Flipped on every update call while flashing, which makes paintBody shift the image 2 pixels
     * left and right in turn.
     */
    public boolean facingLeft = true;
    public boolean flashing;
    /**
     * Counted down once per update call; flashing ends when it reaches 0, so startFlash(3) gives
     * two flips.
     */
    public byte flashTicks;

    /**
     * A follower: each time this unit stands exactly on a tile during a walk, the follower gets a
     * straight-line moveTo to that tile. No smoke is made while it is set.
     */
    public Unit target;
    /**
     * world.ticks at the last nextFrame call; frames advance once 300 ticks have passed, whether
     * walking or idle.
     */
    public long lastMoveTick;

    public int pendingCost;

    /**
     * Shared by all units and filled by queueItem, which stops at 40 entries.
     */
    public static Vector itemQueue = new Vector();

    /**
     * Shared by all units; addGold keeps it within 0 to 9999999, but direct writes bypass that.
     */
    public static int gold = 5000;

    /**
     * Each element is a byte[2] of {kind, uses left}; addItem stops at 6 elements, and equipItem
     * and equipBest keep the equipped entry at index 0.
     */
    public Vector items = new Vector();

    /**
     * Filled from Text by updateDisplayName and null until initStats or a class change calls it.
     */
    public String displayName;
    public String typeLabel;
    /**
     * Read by updateDisplayName, updateIconIndex, isBoss and initStats: below 10 it indexes its
     * own name text and icon, clones take their summon slot 74-89, isBoss covers 92-100, and
     * spawnRandom uses 101-104 or a named 94-99.
     */
    public byte kind;
    /**
     * Index into world.teamUnits[0], set only by spawn for team 0 units added to the grid.
     */
    public byte slot;
    /**
     * Stays -1 unless updateIconIndex has a mapping for kind.
     */
    public byte iconIndex = -1;
    /**
     * Bit n-1 holds status n, read through hasStatus. Status 1 freezes update and hides the unit
     * in paintBody; status 4 gives +5 power and speed through refreshBonuses.
     */
    public byte statusFlags;

    /**
     * Index into world.alliances; units count as allies when their alliance entries match, even on
     * different teams. Spawned and cloned units use team 2.
     */
    public byte team;

    /**
     * Tile coordinates, with the pixel position at tile × 24; during a walk they change only when
     * a step's tile is reached.
     */
    public byte tileX;
    public byte tileY;

    // Item kinds
    public byte equippedItem;
    /**
     * Added to the inventory by initStats next to equippedItem; 0 adds nothing.
     */
    public byte secondaryItem;
    public byte tertiaryItem;

    // Bitmask of usable item categories
    public int classMask;

    public boolean alive = true;

    // Battle stats
    public byte power;
    /**
     * Tripled in evadeChance and added in the three-argument defenseRating.
     */
    public byte accuracy;
    /**
     * Base of attackRoll.
     */
    public byte evasion;
    /**
     * Base of armorValue.
     */
    public byte armor;
    /**
     * Attack base for classGroup 2 and above, and the base of shieldValue.
     */
    public byte speed;
    /**
     * Capped at 60 by item 57 and statCaps; also the first term of power.
     */
    public byte maxHealth;
    /**
     * Movement points: markReach floods with rank + 1. It is also added to power, and item 58
     * raises it by 1 up to 10.
     */
    public byte rank;

    /**
     * Added in the two-argument defenseRating.
     */
    public byte morale;
    /**
     * Refilled to maxHealth by initStats and resetTurn; healing in applyItem is measured against
     * maxHealth.
     */
    public byte health;
    /**
     * Usually typeId / 3 (see tierOf). It picks the sprite, changes terrain costs at tiers 4 and
     * 5, and tier 8 is drawn bottom-centred without culling and adds 1000 to power.
     */
    public byte tier;
    /**
     * Types come in groups of three; typeId % 3 gives the step within the group and indexes
     * levelThresholds.
     */
    public byte typeId;
    /**
     * Compared with levelThresholds for class changes and lowers the unconfirmed getAttackChance.
     */
    public byte level;

    public byte spareCount;

    /**
     * Ten points make one xpBonus point; enhance caps it at 800.
     */
    public short experience;
    /**
     * Set only by refreshBonuses, so both follow the status bits after each addStatus or
     * clearStatus.
     */
    public byte bonusPower;
    public byte bonusSpeed;

    public byte aiMode;

    // Unit types for a random class change
    public static final byte[] upgradeTypes = {5, 8, 11, 14, 17};

    public static boolean paused;

    /**
     * Reset to 2450 plus the new unit's power on each spawnRandom.
     */
    public static int basePrice = 2450;

    /**
     * Set by spawnRandom to the new unit and its source, and cleared together with
     * world.spawnPending by clearSelection.
     */
    public static Unit lastSpawned;
    public static Unit lastSelected;

    /**
     * Row is kind - 101 in spawnRandom; type 6 draws only from the first five entries of row 0.
     */
    public static final byte[][] lootTable = {        // weapon pools for randomly spawned units
            {18, 19, 20, 21, 24, 1, 2, 3, 4, 5, 10},
            {33, 34, 35, 36, 37, 38},
            {1, 2, 3, 4, 5, 10, 11, 12, 13, 15, 17},
            {25, 26, 27, 28, 30, 32},
    };

    /**
     * Row is kind - 101; columns follow statCaps order, and column 7 is copied straight to rank.
     */
    public static final byte[][] levelBonus = {  // base stats of spawned units, by kind 101-104
            {4, 5, 4, 6, 4, 3, 28, 4},
            {0, 7, 6, 3, 4, 6, 22, 4},
            {6, 6, 6, 5, 3, 5, 26, 6},
            {5, 7, 8, 4, 6, 5, 24, 4},
    };

    /**
     * Per-level growth: spawnRandom adds percent × level / 100 with integer division, so 40 at
     * level 9 adds 3. Column 7 is 0 in every row, and bonusRow hands out copies of these rows.
     */
    public static final byte[][] bonusTable = {     // stat growth rows, in percent per level
            {40, 40, 35, 25, 25, 30, 55, 0},
            {0, 40, 45, 15, 35, 35, 45, 0},
            {35, 30, 30, 30, 20, 25, 80, 0},
            {35, 55, 35, 25, 20, 25, 65, 0},
            {40, 25, 30, 35, 25, 30, 70, 0},
            {30, 40, 45, 25, 25, 35, 55, 0},
            {35, 35, 55, 25, 25, 35, 45, 0},
            {0, 40, 35, 30, 25, 30, 45, 0},
            {0, 35, 40, 25, 40, 30, 40, 0},
            {0, 60, 40, 25, 30, 35, 45, 0},
    };

    /**
     * Read only through upgradeRow, which maps a kind to a row.
     */
    public static final byte[][] upgradeTable = {
            {1, 2, 3, 1, 1, 1, 2, 1},
            {4, 5, 4, 3, 4, 3, 4, 0},
            {0, 2, 2, 2, 1, 1, 2, 1},
            {0, 1, 2, 1, 2, 3, 2, 0},
            {1, 2, 2, 1, 2, 2, 1, 1},
            {2, 3, 2, 1, 1, 2, 1, 0},
            {0, 1, 1, 2, 1, 2, 2, 1},
            {0, 2, 2, 1, 2, 1, 3, 0},
            {1, 1, 2, 2, 2, 2, 2, 1},
            {2, 2, 2, 1, 3, 1, 1, 0},
            {2, 1, 1, 2, 1, 2, 3, 1},
            {1, 2, 2, 1, 3, 1, 1, 0},
    };

    /**
     * Vector of short[2] tile coordinates; element 0 is the starting tile, so walks begin at index
     * 1.
     */
    public Vector path;
    public byte pathTargetX;
    public byte pathTargetY;
    /**
     * Index of the next step to reach; update ends the walk once it passes the last element.
     */
    public short pathIndex;
    /**
     * 0 idle, 1 walking under update, 2 set by engage and drawn with the team sprite, 4 a
     * placeholder that paintBody never draws.
     */
    public byte state;

    /**
     * Per-stat highs of team 0 units from updateStatPeaks, null until its first call; statBonus
     * uses them to raise enemies.
     */
    public static byte[] maxStats;

    /**
     * Row 0 is the new-game set in starterItems; rows 1-6 are reached through itemSetOf.
     */
    public static final byte[][] itemSets = {        // item sets
            {51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 63, 64, 65},
            {47, 1, 11, 18, 25},
            {47, 2, 11, 19, 26, 35, 41},
            {48, 4, 13, 15, 20, 27, 33, 35, 37, 41, 42},
            {48, 3, 5, 12, 21, 30, 34, 36, 38, 41, 42},
            {48, 3, 5, 12, 21, 30, 34, 36, 38, 41, 42},
            {35, 36, 37, 38, 41, 42},
    };

    /**
     * Indexed by typeId, so starterItems handles types 0-10 only when newGame is false.
     */
    public static final byte[] itemSetOf = {         // index into itemSets
            1, 2, 3, 4, 5, 6, 1, 4, 5, 6, 1
    };

    /**
     * Kind list for defaultItems; each becomes one item with its default uses.
     */
    public static final byte[] rareKinds = {
            6, 10, 17, 24, 32,
            9, 16, 23, 31,
    };

    public static byte defaultKind() {
        return 25;
    }

    /**
     * Builds the sprite from world.spriteFor before any field is set, so world must be assigned
     * first; the sprite starts at tile × 24 pixels. Only with persist is the unit added to
     * world.units.
     */
    private Unit(byte typeId, byte team, int x, int y, boolean persist) {
        super(world.spriteFor(team, tierOf(typeId)));

        this.typeId = typeId;
        this.team = team;

        this.tileX = (byte) x;
        this.tileY = (byte) y;

        setLocation(this.tileX * 24, this.tileY * 24);

        if (persist) {
            world.units.addElement(this);
        }
    }

    /**
     * Shorthand for spawn with addToGrid set, so the unit joins world.units.
     */
    public static Unit create(byte typeId, byte team, int x, int y) {
        return spawn(typeId, team, x, y, true);
    }

    /**
     * Team 0 units added to the grid also take the index held in world.teamCounts[0] within
     * world.teamUnits[0]; the count stops at 127 to stay within a byte, so every later unit is
     * written to index 127.
     */
    public static Unit spawn(byte typeId, byte team, int x, int y, boolean addToGrid) {
        Unit unit = new Unit(typeId, team, x, y, addToGrid);
        if (addToGrid && team == 0) {
            unit.slot = world.teamCounts[team];
            world.teamUnits[team][unit.slot] = unit;
            if (world.teamCounts[team] < 127) world.teamCounts[team]++;
        }
        return unit;
    }

    /**
     * Called once per tick; advances the flash, then the walk or the idle animation.
     */
    public final void update() {
        // Status 1 units are frozen: no flash countdown, no walking and no frame changes.
        if (hasStatus((byte) 1)) return;

        if (flashing) {
            if (--flashTicks <= 0) {
                flashing = false;
            } else {
                facingLeft = !facingLeft;
            }
        }

        if (state == 1) {
            // Past the last step: convert the pixel position back to tiles, drop the path and go
            // idle.
            if (pathIndex >= path.size()) {
                state = 0;
                tileX = (byte) (posX / 24);
                tileY = (byte) (posY / 24);
                path = null;
                pathIndex = 0;
            } else {
                // Only at exact tile positions, so the follower gets one order per tile rather
                // than one per call.
                if (target != null && posX % 24 == 0 && posY % 24 == 0) {
                    target.moveTo(tileX, tileY, false);
                }
                // Horizontal distance is covered first, then vertical, one axis per call.
                short[] step = (short[]) path.elementAt(pathIndex);
                int nextPixelX = step[0] * 24;
                int nextPixelY = step[1] * 24;
                Sprite smoke = null;

                // A puff every 24 / stepSize / 2 calls; with stepSize 12 that is 1, so one puff
                // per call.
                if (target == null && ++stepCounter >= 24 / stepSize / 2) {
                    smoke = world.addEffect(world.smokeGraphic, posX, posY, 0, 0, 1, Rand.between(1, 4) * 50);
                    stepCounter = 0;
                }

                if (nextPixelX < posX) {
                    posX -= stepSize;
                    // Each puff is placed on the side the unit is leaving: right of it when moving
                    // left, left when moving right, below when moving up, above when moving down.
                    if (smoke != null) smoke.setLocation(posX + width, posY + height - smoke.height);
                } else if (nextPixelX > posX) {
                    posX += stepSize;
                    if (smoke != null) smoke.setLocation(posX - smoke.width, posY + height - smoke.height);
                } else if (nextPixelY < posY) {
                    posY -= stepSize;
                    if (smoke != null) smoke.setLocation(posX + (width - smoke.width) / 2, posY + height);
                } else if (nextPixelY > posY) {
                    posY += stepSize;
                    if (smoke != null) smoke.setLocation(posX + (width - smoke.width) / 2, posY - smoke.height);
                }

                // Landing on the step's pixel position updates the tile and targets the next step;
                // this needs stepSize to divide 24.
                if (posX == nextPixelX && posY == nextPixelY) {
                    tileX = (byte) step[0];
                    tileY = (byte) step[1];
                    pathIndex++;
                }
            }
            super.setLocation(posX, posY);
            // Frames follow world.ticks, not call counts, so the animation rate does not depend on
            // stepSize.
            if (world.ticks - lastMoveTick >= 300L) {
                nextFrame();
                lastMoveTick = world.ticks;
            }
        } else if (state == 0 && world.ticks - lastMoveTick >= 300L) {
            nextFrame();
            lastMoveTick = world.ticks;
        }
    }

    /**
     * Jumps without walking; tile and pixel fields are written together so they stay consistent.
     */
    public final void setPosition(int x, int y) {
        tileX = (byte) x;
        tileY = (byte) y;
        posX = (short) (x * 24);
        posY = (short) (y * 24);
    }

    /**
     * Removes the unit from world.units only; any world.teamUnits entry stays.
     */
    public final void remove() {
        world.units.removeElement(this);
    }

    /**
     * Always false between allies or when either side uses weapon 39. Otherwise it checks the
     * Manhattan distance from the origin to the target against stats 3 and 4 of the equipped
     * item, unless ignoreRange is set. For example, range 1-2 at distance 3 gives false.
     */
    public final boolean canAttackFrom(byte weapon, Unit target, int originX, int originY, boolean ignoreRange) {
        // Allies never attack, whatever the range.
        if (world.alliances[target.team] == world.alliances[team]) return false;

        if (!isSpecial(weapon) && !isSpecial(target.equippedItem)) {
            if (ignoreRange) return true;
            int minRange = getEquipStat((byte) 3);
            int maxRange = getEquipStat((byte) 4);
            // Distance is measured from the given origin rather than this unit's tile, so an
            // attack can be tested from a tile the unit might move to.
            int dist = Math.abs(target.tileX - originX) + Math.abs(target.tileY - originY);
            return dist >= minRange && dist <= maxRange;
        }

        return false;
    }

    /**
     * Writes 127 into every in-map cell whose Manhattan distance from (cx, cy) lies in the range
     * and whose value is 0 or less; positive cells, such as reach values from floodReach, are
     * kept. Pass -1 to use the equipped weapon's range. Example: range 1-2 at (5, 5) marks (5, 3),
     * (6, 6) and (4, 5) but not (5, 5) or (7, 6). The map is indexed [y][x].
     */
    public final void markRange(byte[][] map, int cx, int cy, int minOverride, int maxOverride) {
        int minR = getEquipStat((byte) 3);
        int maxR = getEquipStat((byte) 4);
        if (minOverride != -1) minR = minOverride;
        if (maxOverride != -1) maxR = maxOverride;
        // The scan box is clamped to the map, so cells outside it are never read or written.
        int minX = cx - maxR;
        if (minX < 0) minX = 0;
        int minY = cy - maxR;
        if (minY < 0) minY = 0;
        int maxX = cx + maxR;
        if (maxX >= world.mapWidth) maxX = world.mapWidth - 1;
        int maxY = cy + maxR;
        if (maxY >= world.mapHeight) maxY = world.mapHeight - 1;

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                int dist = Math.abs(x - cx) + Math.abs(y - cy);
                if (dist >= minR && dist <= maxR && map[y][x] <= 0) {
                    map[y][x] = 127;
                }
            }
        }
    }

    public final void startFlash(int ticks) {
        flashing = true;
        flashTicks = (byte) ticks;
    }

    /**
     * Clamps after adding, so a large negative amount leaves 0 rather than a negative balance.
     */
    public static void addGold(int amount) {
        gold += amount;
        if (gold < 0) gold = 0;
        if (gold >= 9999999) gold = 9999999;
    }

    /**
     * state 2 makes paintBody use the team sprite, and world.selectedUnit now points here.
     */
    public final void engage() {
        state = 2;
        world.selectedUnit = this;
    }

    /**
     * Full heal, every status bit cleared and back to idle.
     */
    public static void resetTurn(Unit unit) {
        unit.health = unit.maxHealth;
        unit.statusFlags = 0;
        unit.state = 0;
    }

    /**
     * Status n uses bit n-1, so status 1 is bit 0 and status 4 is bit 3 (value 8); statuses 1-8
     * fit the byte.
     */
    public final boolean hasStatus(byte status) {
        return (statusFlags & (1 << (status - 1))) != 0;
    }

    /**
     * Sets the bit and recomputes the stat bonuses immediately, so bonusPower and bonusSpeed match
     * statusFlags after the call.
     */
    public final void addStatus(byte status) {
        statusFlags = (byte) (statusFlags | (1 << (status - 1)));
        refreshBonuses();
    }

    public final void clearStatus(byte status) {
        statusFlags = (byte) (statusFlags & ~(1 << (status - 1)));
        refreshBonuses();
    }

    /**
     * Rebuilt from zero, so adding the same status twice never stacks; only status 4 gives
     * anything, +5 power and +5 speed.
     */
    private final void refreshBonuses() {
        bonusPower = 0;
        bonusSpeed = 0;
        if (hasStatus((byte) 4)) {
            bonusPower += 5;
            bonusSpeed += 5;
        }
    }

    /**
     * Stat of equippedItem; 0 when nothing is equipped.
     */
    public final int getEquipStat(byte stat) {
        return statValue(stat, equippedItem);
    }

    /**
     * Stats 0-6 are columns of itemStats for kinds 1-46, and stat 7 is the price for kinds 1-71.
     * For kinds 47 and up, stat 6 comes from defaultUses and every other stat is 0. Kinds outside
     * 1-71 give 0.
     */
    public static int statValue(byte stat, byte itemType) {
        // Kind 0 and negative kinds give 0 for every stat.
        if (itemType <= 0) return 0;

        if (0 <= itemType && itemType <= 71) {
            if (stat == 7) {
                return itemPrices[itemType - 1];
            }
            if (stat == 6) {
                // itemStats has only 46 rows, so kinds 47 and up take their use count from
                // defaultUses.
                if (itemType < 47) {
                    return itemStats[itemType - 1][stat];
                } else {
                    return defaultUses(itemType);
                }
            } else {
                if (itemType < 47) {
                    return itemStats[itemType - 1][stat];
                } else {
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * Kinds 47, 48 and 50 start with 3 uses, 49 and 51-67 with 1, and 68-71 with 0.
     */
    private static int defaultUses(byte kind) {
        if (kind == 47 || kind == 48 || kind == 50) return 3;
        if (kind < 68) {
            return 1;
        }
        return 0;
    }

    public static boolean queueItem(byte[] item) {
        // A kind of 0 or below is refused, as is a full queue of 40.
        if (itemQueue.size() >= 40 || item[0] <= 0) return false;
        itemQueue.addElement(item);
        return true;
    }

    /**
     * Count -1 means the kind's default uses from stat 6, e.g. kind 1 gets 50. Returns false when
     * 6 items are already held or the kind is 0, so initStats can pass empty item fields.
     */
    public final boolean addItem(byte kind, byte count) {
        if (items.size() < 6 && kind > 0) {
            byte[] item = new byte[2];
            item[0] = kind;
            item[1] = count;
            if (count == -1) item[1] = (byte) statValue((byte) 6, kind);
            items.addElement(item);
            return true;
        }
        return false;
    }

    /**
     * Equips only kinds 1-40 and moves the array to index 0 of items; unlike equipBest it does not
     * check classMask.
     */
    public final boolean equipItem(byte[] item) {
        if (item == null) return false;
        if (items.size() <= 6 && item[0] > 0) {
            if (item[0] < 41) {
                equippedItem = item[0];
                items.removeElement(item);
                items.insertElementAt(item, 0);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Takes the first inventory item whose category fits classMask. No mask from classMaskOf has bit
     * 64, so kinds 47-71 are never chosen.
     */
    public final boolean equipBest() {
        // Cleared first, so when no item fits the unit ends up with nothing equipped.
        equippedItem = 0;
        if (items.size() <= 0) return false;
        for (int i = 0; i < items.size(); i++) {
            byte[] item = (byte[]) items.elementAt(i);
            byte kind = item[0];
            if (hasClass(categoryOf(kind))) {
                equippedItem = kind;
                items.removeElement(item);
                items.insertElementAt(item, 0);
                return true;
            }
        }
        return false;
    }

    /**
     * With switchItem the unit re-equips through equipBest; with showDialog a message names the
     * item (text kind + 211) with the icon from subCategoryOf.
     */
    public final void removeItem(byte[] item, boolean switchItem, boolean showDialog) {
        items.removeElement(item);

        if (switchItem) {
            equipBest();
        }
        if (showDialog) {
            world.showMessage(null, Text.get(item[0] + 211) + Text.get(86), this, world.iconSet.icons[subCategoryOf(item[0])], -1, -1);
        }
    }

    /**
     * Any item of kind 71 makes useItem keep every item's uses.
     */
    public static boolean carriesRelic(Unit unit) {
        for (int i = 0; i < unit.items.size(); i++) {
            byte[] item = (byte[]) unit.items.elementAt(i);
            if (item[0] == 71) return true;
        }
        return false;
    }

    /**
     * Kind 68 held by the attacker sets its defender's three-argument defenseRating to 0.
     */
    private static boolean carriesCharm(Unit target) {
        for (int i = 0; i < target.items.size(); i++) {
            byte[] invItem = (byte[]) target.items.elementAt(i);
            if (invItem[0] == 68) return true;
        }
        return false;
    }

    /**
     * Each call grants 1 experience (4 in hard mode), even when a relic keeps the uses. When the
     * chosen item runs out, equippedItem becomes 0 whichever index was used; with important the
     * item is also removed and equipBest picks a replacement, otherwise it stays with 0 uses.
     */
    public final void useItem(int index, boolean important) {
        byte[] item = (byte[]) items.elementAt(index);

        experience++;
        if (hardMode) experience += 3;

        if (carriesRelic(this)) return;

        item[1]--;
        if (item[1] <= 0) {
            equippedItem = 0;    // unequip used-up items

            if (important) removeItem(item, important, false);
        }
    }

    /**
     * Returns the category bits the type may use, matching categoryOf: 1 for kinds 1-10, 2 for
     * 11-17, 4 for 18-24, 8 for 25-32, 16 for 33-40 and 32 for 41-46. Example: type 13 gives 7, so
     * kinds 1-24 fit. Types 20, 23 and 26, and any type outside 0-26, give 0.
     */
    public static byte classMaskOf(byte typeId) {
        switch (typeId) {
            case 0:
                return 1;
            case 1:
            case 2:
                return 5;
            case 3:
                return 32;
            case 4:
            case 5:
                return 48;
            case 6:
                return 4;
            case 7:
            case 8:
                return 5;
            case 9:
            case 10:
                return 16;
            case 11:
                return 48;
            case 12:
                return 3;
            case 13:
            case 14:
            case 25:
                return 7;
            case 15:
            case 16:
            case 17:
                return 8;
            case 18:
                return 4;
            case 19:
                return 5;
            case 21:
            case 22:
                return 16;
            case 24:
                return 16;
            case 26:
                return 0;
        }
        return 0;
    }

    /**
     * Category 32 (kinds 41-46) is never usable, even for types whose mask has that bit. A
     * classFlag of -1, which categoryOf gives for kind 0, matches any nonzero mask.
     */
    public final boolean hasClass(int classFlag) {
        if (classFlag == 32) return false;
        return (classMask & classFlag) != 0;
    }

    /**
     * Kind 14 counts only on a random 20% of calls, so results built on this, such as valueOf, can
     * differ between calls.
     */
    public final boolean isHealer() {
        if ((equippedItem == 14) && (Rand.nextInt(100) < 20)) return true;
        return equippedItem == 10 || equippedItem == 17 || equippedItem == 24 || equippedItem == 32;
    }

    public static boolean isSpecial(byte weapon) {
        if (weapon == 39) return true;
        return false;
    }

    /**
     * True on turns 0, 3, 6 and so on.
     */
    public static boolean isLeadTurn() {
        return world.turn % 3 == 0;
    }

    /**
     * Item 7 doubles getAttackChance.
     */
    private boolean isSquire() {
        return equippedItem == 7;
    }

    /**
     * These four kinds heal by their stat 0 in applyItem, pass canActOn for any target and raise
     * valueOf by half.
     */
    private static boolean isMagic(byte kind) {
        return kind == 9 || kind == 16 || kind == 23 || kind == 31;
    }

    /**
     * Kind 50 is never allowed. Magic kinds and kinds 47-58 are always allowed. Kinds 59-66 need
     * the target's classChangeItems item and level threshold, so `target` must not be null for them.
     * Kind 67 works only on types in upgradeTypes.
     */
    public static boolean canActOn(byte itemKind, Unit target) {
        if (itemKind == 50) return false;
        if (isMagic(itemKind)) return true;
        if (itemKind >= 47 && itemKind <= 58) return true;
        if (itemKind >= 59 && itemKind <= 66 && itemKind == classChangeItems[target.typeId] && target.level >= levelThresholds[target.typeId % 3])
            return true;
        if (itemKind == 67 && target != null) {
            for (int i = 0; i < upgradeTypes.length; i++) {
                if (target.typeId == upgradeTypes[i]) return true;
            }
        }
        return false;
    }

    /**
     * A unit at full health is refused for healing items and nothing is spent. Kind 49 adds
     * 1000-3000 gold through addGold, within its cap. Kind 50 only spends a use.
     */
    public static boolean applyItem(Unit unit, byte[] item) {
        byte itemKind = item[0];

        // The message shows the amount drawn even when addGold's cap keeps less.
        if (itemKind == 49) {
            int goldAmount = Rand.between(1000, 3000);
            addGold(goldAmount);
            world.showMessage(Text.get(55), goldAmount + Text.get(56), unit, null, 16776960, -1);
        } else if (itemKind == 67) {
            // canActOn limits this to targets whose type is already in upgradeTypes.
            changeClass(unit);
            world.showMessage(null, Text.get(211 + itemKind) + Text.get(17), unit, world.iconSet.icons[12], 16776960, -1);
        } else if (!isMagic(itemKind) && itemKind != 47 && itemKind != 48) {
            // Reached by every kind other than magic, 47, 48, 49 and 67; only 51-66 act here, so
            // other kinds just spend a use below.
            if (itemKind >= 51 && itemKind <= 58) {

                // Each stat grows by 2 up to 99, maxHealth by 3 up to 60 and rank by 1 up to 10.
                switch (itemKind) {
                    case 51:
                        unit.power += 2;
                        unit.power = (unit.power >= 99) ? 99 : unit.power;
                        break;
                    case 52:
                        unit.accuracy += 2;
                        unit.accuracy = (unit.accuracy >= 99) ? 99 : unit.accuracy;
                        break;
                    case 53:
                        unit.evasion += 2;
                        unit.evasion = (unit.evasion >= 99) ? 99 : unit.evasion;
                        break;
                    case 54:
                        unit.morale += 2;
                        unit.morale = (unit.morale >= 99) ? 99 : unit.morale;
                        break;
                    case 55:
                        unit.armor += 2;
                        unit.armor = (unit.armor >= 99) ? 99 : unit.armor;
                        break;
                    case 56:
                        unit.speed += 2;
                        unit.speed = (unit.speed >= 99) ? 99 : unit.speed;
                        break;
                    case 57:
                        unit.maxHealth += 3;
                        unit.maxHealth = (unit.maxHealth >= 60) ? 60 : unit.maxHealth;
                        break;
                    case 58:
                        unit.rank++;
                        unit.rank = (unit.rank >= 10) ? 10 : unit.rank;
                        break;
                }
                world.showMessage(null, Text.get(211 + itemKind) + Text.get(17), unit, world.iconSet.icons[9], 16776960, -1);
            } else if (itemKind >= 59 && itemKind <= 66) {
                // No level or item check happens here; canActOn holds those rules.
                advanceClass(unit);
            }
        } else {
            if (unit.health == unit.maxHealth) {
                world.showMessage(null, Text.get(53), unit, null, -1, -1);
                return false;
            }
            int healAmount = 0;

            if (isMagic(itemKind)) healAmount = statValue((byte) 0, itemKind);
            if (itemKind == 47) healAmount = 10;
            else if (itemKind == 48) healAmount = unit.maxHealth - unit.health;

            // The heal is not applied here: the target value goes to world.healTo and
            // world.healTarget. Example: health 20 of 28 with kind 47 gives 30, clamped to 28;
            // kind 48 always gives maxHealth.
            world.healTo = (byte) (unit.health + healAmount);
            if (world.healTo > unit.maxHealth) world.healTo = unit.maxHealth;

            world.healTarget = unit;
        }

        // Removal is announced only for kinds with more than one default use; kind 50 stays silent
        // though it has 3.
        boolean important = statValue((byte) 6, itemKind) > 1;
        if (itemKind == 50) important = false;

        item[1]--;
        // Used-up items are removed without re-equipping, since switchItem is false.
        if (item[1] <= 0) unit.removeItem(item, false, important);

        return true;
    }

    /**
     * Applies the first kind-50 item in the inventory through applyItem; false when there is none.
     */
    public static boolean useScroll(Unit target) {
        for (int i = 0; i < target.items.size(); i++) {
            byte[] item = (byte[]) target.items.elementAt(i);
            if (item[0] == 50) {
                applyItem(target, item);
                return true;
            }
        }
        return false;
    }

    /**
     * When the random pick equals the current type, the next entry (wrapping) is taken, so the
     * type always changes; e.g. type 17 with pick 4 becomes 5. Derived fields follow in order, and
     * equipBest must come after classMask, since it reads the new mask.
     */
    private static void changeClass(Unit target) {
        int rand = Rand.nextInt(upgradeTypes.length);

        if (target.typeId == upgradeTypes[rand]) rand = (rand + 1) % upgradeTypes.length;

        target.typeId = upgradeTypes[rand];
        target.tier = tierOf(target.typeId);
        target.updateDisplayName();
        target.updateTypeLabel();
        target.classMask = classMaskOf(target.typeId);
        target.equipBest();
        target.graphic = world.spriteFor(target.team, target.tier).graphic;
    }

    /**
     * Needs the type's class-change item in the inventory plus the level from
     * levelThresholds[typeId % 3]; exactMatch demands that exact level, e.g. level 7 when typeId %
     * 3 is 0.
     */
    public static boolean isReady(Unit unit, boolean exactMatch) {
        if (findItem(unit) == -1) return false;

        if (exactMatch) {
            if (unit.level == levelThresholds[unit.typeId % 3]) return true;
        } else {
            if (unit.level >= levelThresholds[unit.typeId % 3]) return true;
        }
        return false;
    }

    /**
     * Index of the first inventory item matching the type's class-change item, or -1.
     */
    public static int findItem(Unit unit) {
        for (int i = 0; i < unit.items.size(); i++) {
            byte[] item = (byte[]) unit.items.elementAt(i);
            if (item[0] == classChangeItems[unit.typeId]) return i;
        }
        return -1;
    }

    /**
     * Moves the unit to the next type in its group of three, for example 0 to 1. canActOn only
     * allows items 59-66 when classChangeItems has an entry, which happens only for typeId % 3 of 0 or
     * 1, so the increment never crosses into the next group.
     */
    private static final void advanceClass(Unit target) {
        int oldClassMask = target.classMask;
        target.typeId++;
        target.classMask = classMaskOf(target.typeId);
        target.tier = tierOf(target.typeId);
        target.updateDisplayName();
        target.updateTypeLabel();

        // An item outside the new mask is unequipped but kept in the inventory.
        if (!target.hasClass(categoryOf(target.equippedItem))) {
            target.equippedItem = 0;
        }
        world.updateUnit(target, true);

        Icon statIcon = null;

        // The mask difference picks the icon of a newly usable category; e.g. type 6 to 7 raises
        // the mask from 4 to 5, difference 1, icon 0. Types whose mask stays the same, such as 9
        // to 10, show no tip.
        if ((target.classMask - oldClassMask & 1) != 0) statIcon = world.iconSet.icons[0];
        else if ((target.classMask - oldClassMask & 2) != 0) statIcon = world.iconSet.icons[1];
        else if ((target.classMask - oldClassMask & 4) != 0) statIcon = world.iconSet.icons[3];
        else if ((target.classMask - oldClassMask & 8) != 0) statIcon = world.iconSet.icons[4];
        else if ((target.classMask - oldClassMask & 32) != 0) statIcon = world.iconSet.icons[2];
        else if ((target.classMask - oldClassMask & 16) != 0) statIcon = world.iconSet.icons[5];

        if (statIcon != null) {
            Tip tip = world.createTip(null, Text.get(96), world.screenHeight, 1200);
            tip.icon = statIcon;
            tip.unit = target;
            tip.textColor = 16776960;
            tip.fillColor = 3103382;
            tip.borderColor = 3103382;
            world.tips.addElement(tip);
        }
    }

    /**
     * Row is (kind / 3) × 2 + kind % 3 − 1; e.g. kind 4 gives 2 and kind 7 gives 4. Kind 0 would
     * give −1, so kind must be at least 1 and the result below 12.
     */
    public static byte[] upgradeRow(int kind) {
        int row = kind / 3;
        row = row * 2 + (kind % 3 - 1);
        return upgradeTable[row];
    }

    /**
     * Returns a copy of the row, so bonusTable keeps its values. Types 10 and up fall back to
     * row 0. Each carried item 69 adds 10 to columns 0-3 of the copy, and each item 70 adds 10 to
     * columns 4-6.
     */
    public static byte[] bonusRow(Unit unit, int type) {
        byte[] result = new byte[8];
        System.arraycopy(bonusTable[(type < 10) ? type : 0], 0, result, 0, 8);

        for (int i = 0; i < unit.items.size(); i++) {
            byte[] item = (byte[]) unit.items.elementAt(i);
            byte kind = item[0];

            if (kind == 69) {
                result[0] += 10;
                result[1] += 10;
                result[2] += 10;
                result[3] += 10;
            }
            if (kind == 70) {
                result[4] += 10;
                result[5] += 10;
                result[6] += 10;
            }
        }
        return result;
    }

    /**
     * Each entry becomes 1 when a roll of 0-89 falls below it, so 45 gives a 50% chance and 90 or
     * more is certain. World bonus 3 sets every entry but index 7 to 1; other entries stay 0.
     */
    public static byte[] randomizeMask(byte[] statusMask) {
        byte[] result = new byte[statusMask.length];

        for (int i = 0; i < statusMask.length; i++) {
            int rand = Rand.nextInt(90);
            if (rand < statusMask[i]) {
                result[i] = 1;
            }
            if (World.hasBonus(3) && i != 7) {
                result[i] = 1;
            }
        }
        return result;
    }

    /**
     * Kind 5 is group 5 though its category is 1. Category 8 (25-32) gives 1, category 32 (41-46)
     * gives 2, kinds 33-40 give 3-10 in order, e.g. 36 gives 6; every other kind, including
     * categories 1, 2 and 4, gives 0. attackValue and defenseAgainst switch on this group.
     */
    public static byte classGroup(byte weaponKind) {
        if (weaponKind == 5) return 5;

        byte category = categoryOf(weaponKind);

        if (category == 8) return 1;
        if (category == 32) return 2;
        if (category == 16) {
            switch (weaponKind) {
                case 33:
                    return 3;
                case 34:
                    return 4;
                case 35:
                    return 5;
                case 36:
                    return 6;
                case 37:
                    return 7;
                case 38:
                    return 8;
                case 39:
                    return 9;
                case 40:
                    return 10;
                default:
                    return 0;
            }
        }
        return 0;
    }

    // Unit summoning
    private static final int findFreeSlot() {
        // Summon slots are 74-89; a slot held by a hidden (status 1) unit with no health is freed
        // by removing that unit from world.units and reused. Returns -1 when all 16 are in use.
        for (int i = 74; i < 90; i++) {
            Unit occupant = world.unitBySlot((byte) i);
            if (occupant == null) return i;
            if (occupant.hasStatus((byte) 1) && occupant.health <= 0) {
                occupant.remove();
                return i;
            }
        }
        return -1;
    }

    /**
     * The copy joins world.units on team 2 at tile (0, 0), hidden by status 1, with the slot
     * number as its kind. Experience is not copied, and initStats then rebuilds health, tier,
     * names and items, and may enhance it in hard mode.
     */
    public static Unit cloneUnit(Unit source) {
        if (source == null) return null;
        int slot = findFreeSlot();
        if (slot == -1) return null;

        Unit copy = spawn(source.typeId, (byte) 2, 0, 0, true);
        copy.kind = (byte) slot;
        copy.addStatus((byte) 1);
        copy.level = source.level;
        copy.power = source.power;
        copy.evasion = source.evasion;
        copy.armor = source.armor;
        copy.speed = source.speed;
        copy.maxHealth = source.maxHealth;
        copy.morale = source.morale;
        copy.rank = source.rank;
        copy.equippedItem = source.equippedItem;
        copy.secondaryItem = source.secondaryItem;
        copy.tertiaryItem = source.tertiaryItem;
        copy.accuracy = source.accuracy;

        initStats(copy);
        return copy;
    }

    public static void clearSelection() {
        lastSpawned = null;
        lastSelected = null;
        world.spawnPending = false;
    }

    /**
     * Builds an off-grid team 2 unit on the source's tile: level is the source's level −1 to +2
     * (at least 0), kind 101-104 picks the weapon pool and type group, and stats come from
     * levelBonus plus growth plus small random extras, capped by statCaps.
     */
    public static Unit spawnRandom(Unit source) {
        byte level = randomAtLeastZero(source.level - 1, source.level + 2);
        byte kind = (byte) (100 + Rand.between(1, 4));    // random kind 101-104
        int typeId = 0;
        byte weapon = 0;
        switch (kind) {
            case 101:
                // Levels below 7 give the group's first type, 7-13 the second and 14 or more the
                // third; e.g. level 9 with kind 101 gives type 7.
                typeId = (level < levelThresholds[1]) ? 7 : 8;

                if (typeId == 7) typeId = (level < levelThresholds[0]) ? 6 : 7;
                if (typeId == 6) {
                    // Indices 0-4 restrict type 6 to the first five weapons of row 0.
                    weapon = lootTable[0][randomAtLeastZero(0, 4)];
                } else {
                    weapon = lootTable[0][randomAtLeastZero(0, lootTable[0].length - 1)];
                }
                break;
            case 102:
                typeId = (level < levelThresholds[1]) ? 10 : 11;

                if (typeId == 10) typeId = (level < levelThresholds[0]) ? 9 : 10;
                weapon = lootTable[1][randomAtLeastZero(0, lootTable[1].length - 1)];
                break;
            case 103:
                typeId = (level < levelThresholds[1]) ? 13 : 14;

                if (typeId == 13) typeId = (level < levelThresholds[0]) ? 12 : 13;
                weapon = lootTable[2][randomAtLeastZero(0, lootTable[2].length - 1)];
                break;
            case 104:
                typeId = (level < levelThresholds[1]) ? 16 : 17;

                if (typeId == 16) typeId = (level < levelThresholds[0]) ? 15 : 16;
                weapon = lootTable[3][randomAtLeastZero(0, lootTable[3].length - 1)];
                break;
        }

        byte namedIndex = -1;
        // In hard mode a 10% roll turns the spawn into named kind 94-99, overriding type and
        // weapon; the weapon then comes from a kind range instead of lootTable.
        if (hardMode && Rand.nextInt(100) < 10) {
            namedIndex = (byte) Rand.between(94, 99);

            switch (namedIndex) {        // overrides kind, type and weapon
                case 94:
                    kind = 103;
                    typeId = 14;
                    weapon = (byte) Rand.between(11, 17);
                    break;
                case 95:
                    kind = 103;
                    typeId = 25;
                    weapon = (byte) Rand.between(1, 10);
                    break;
                case 96:
                    kind = 102;
                    typeId = 11;
                    weapon = (byte) Rand.between(33, 38);
                    break;
                case 97:
                    kind = 101;
                    typeId = 7;
                    weapon = (byte) Rand.between(18, 24);
                    break;
                case 98:
                    kind = 104;
                    typeId = 16;
                    weapon = (byte) Rand.between(25, 32);
                    break;
                case 99:
                    kind = 104;
                    typeId = 2;
                    weapon = 6;
                    break;
            }
        }

        // addToGrid false keeps it out of world.units and teamUnits.
        Unit zombie = spawn((byte) typeId, (byte) 2, source.tileX, source.tileY, false);
        zombie.level = level;
        zombie.kind = kind;
        zombie.equippedItem = weapon;

        // Random stat bonuses
        byte[] bonus = bonusTable[randomAtLeastZero(0, bonusTable.length - 1)];
        // Uses the group kind 101-104 set above, so kind is replaced by namedIndex only after this
        // line.
        byte[] stats = levelBonus[kind - 101];
        if (namedIndex != -1) zombie.kind = namedIndex;

        int powerBonus = Rand.between(0, 3);
        // Types 9-11 (tier 3) get no random power extra.
        if (tierOf(zombie.typeId) == 3) powerBonus = 0;

        int accuracyBonus = Rand.between(0, 2);
        int evadeBonus = Rand.between(0, 2);
        int armorBonus = Rand.between(0, 2);
        int speedBonus = Rand.between(0, 2);
        int moraleBonus = Rand.between(0, 5);
        int maxHpBonus = Rand.between(0, 2);

        // Example: kind 101, growth 40 and level 9 give 4 + 3 + 0..3, so power 7-10, under the cap
        // of 30.
        zombie.power = (byte) (stats[0] + bonus[0] * level / 100 + powerBonus);
        zombie.power = (zombie.power > statCaps[0]) ? statCaps[0] : zombie.power;

        zombie.accuracy = (byte) (stats[1] + bonus[1] * level / 100 + accuracyBonus);
        zombie.accuracy = (zombie.accuracy > statCaps[1]) ? statCaps[1] : zombie.accuracy;

        zombie.evasion = (byte) (stats[2] + bonus[2] * level / 100 + evadeBonus);
        zombie.evasion = (zombie.evasion > statCaps[2]) ? statCaps[2] : zombie.evasion;

        zombie.armor = (byte) (stats[3] + bonus[3] * level / 100 + armorBonus);
        zombie.armor = (zombie.armor > statCaps[3]) ? statCaps[3] : zombie.armor;

        zombie.speed = (byte) (stats[4] + bonus[4] * level / 100 + speedBonus);
        zombie.speed = (zombie.speed > statCaps[4]) ? statCaps[4] : zombie.speed;

        zombie.morale = (byte) (stats[5] + bonus[5] * level / 100 + moraleBonus);
        zombie.morale = (zombie.morale > statCaps[5]) ? statCaps[5] : zombie.morale;

        zombie.maxHealth = (byte) (stats[6] + bonus[6] * level / 100 + maxHpBonus);
        // A sum above 127 wraps negative in the byte cast and is replaced by the cap of 60.
        if (zombie.maxHealth < 0) zombie.maxHealth = statCaps[6];
        zombie.maxHealth = (zombie.maxHealth > statCaps[6]) ? statCaps[6] : zombie.maxHealth;

        zombie.rank = stats[7];

        initStats(zombie);

        // The field is cleared after initStats has already put items into the inventory.
        if (hardMode) zombie.tertiaryItem = 0;
        basePrice = 2450 + power(zombie);
        lastSelected = source;
        lastSpawned = zombie;
        return zombie;
    }

    /**
     * The Rand.between result is cast to byte and negatives are raised to 0, so a level-0 source's
     * −1 becomes 0.
     */
    private static byte randomAtLeastZero(int min, int max) {
        byte result = (byte) Rand.between(min, max);
        if (result <= 0) result = 0;
        return result;
    }

    /**
     * Order matters: health is filled before enhance, tier before updateDisplayName reads it, and
     * classMask before equipBest at the end. Items come from equippedItem, secondaryItem and
     * tertiaryItem with default uses, plus extras by kind and stage.
     */
    public static void initStats(Unit unit) {
        unit.health = unit.maxHealth;

        if (hardMode) enhance(unit);

        unit.tier = tierOf(unit.typeId);
        unit.updateDisplayName();
        unit.updateTypeLabel();
        unit.updateIconIndex();
        unit.classMask = classMaskOf(unit.typeId);

        // Set before the items are added below, so the item enters the inventory.
        if (world.stage == 3 && unit.kind == 96) unit.secondaryItem = 34;
        unit.addItem(unit.equippedItem, (byte) -1);
        unit.addItem(unit.secondaryItem, (byte) -1);
        unit.addItem(unit.tertiaryItem, (byte) -1);

        if (unit.kind == 94) {
            unit.addItem((byte) 15, (byte) -1);
            if (hardMode) unit.addItem((byte) 68, (byte) -1);
        }
        if (unit.kind == 2) {
            unit.addItem((byte) 18, (byte) -1);
            unit.addItem((byte) 20, (byte) -1);
        }
        if (world.stage == 4 && unit.kind == 92) unit.addItem((byte) 20, (byte) -1);
        if (world.stage == 14 && unit.kind == 34) unit.addItem((byte) 36, (byte) -1);
        // Sets only the field; the inventory was filled above.
        if ((world.flags & 0x10) != 0 && unit.kind == 95) unit.tertiaryItem = unit.equippedItem;
        if (hardMode) {
            if (unit.kind == 99) unit.addItem((byte) 68, (byte) -1);
            if (unit.kind == 95) unit.aiMode = 2;
        }
        unit.equipBest();
    }

    /**
     * −1 stays −1 for placeholders; types 25 and 26 map to 4 and 9; otherwise typeId / 3, e.g. 14
     * gives 4.
     */
    public static byte tierOf(byte typeId) {
        if (typeId == -1) return -1;
        if (typeId == 25) return 4;
        if (typeId == 26) return 9;
        return (byte) (typeId / 3);
    }

    /**
     * Kind 91 is excluded.
     */
    public final boolean isBoss() {
        return kind >= 92 && kind <= 100;
    }

    /**
     * Tiers 6-7 override everything; kinds below 10 use text kind + 159; 10-29 and 30-90 share one
     * text each; 91 shows "??"; 92-100 use 171-179, e.g. 95 gives 174; 101-104 use 180-183. Kinds
     * above 104 keep the old name.
     */
    public final void updateDisplayName() {
        if (tier == 6 || tier == 7) {
            displayName = Text.get(184);
            return;
        }
        if (kind < 10) {
            displayName = Text.get(kind + 159);
            return;
        }
        if (kind < 30) {
            displayName = Text.get(169);
            return;
        }
        if (kind < 92) {
            if (kind == 91) {
                displayName = "??";
                return;
            }
            displayName = Text.get(170);
            return;
        }
        if (kind <= 100) {
            displayName = Text.get(92 + 79 + (kind - 92));
            return;
        }
        if (kind == 101) {
            displayName = Text.get(180);
            return;
        }
        if (kind == 102) {
            displayName = Text.get(181);
            return;
        }
        if (kind == 103) {
            displayName = Text.get(182);
            return;
        }
        if (kind == 104) {
            displayName = Text.get(183);
        }
    }

    public final void updateTypeLabel() {
        // Text index is typeId + 185.
        typeLabel = Text.get(typeId + 185);
    }

    /**
     * Kinds below 10 use their own number and 92-100 map to fixed icons; any other kind leaves
     * iconIndex unchanged.
     */
    public final void updateIconIndex() {
        if (kind < 10) {
            iconIndex = kind;
            return;
        }
        switch (kind) {
            case 91:
                return;
            case 92:
                iconIndex = 11;
                return;
            case 93:
                iconIndex = 17;
                return;
            case 94:
                iconIndex = 12;
                return;
            case 95:
                iconIndex = 13;
                return;
            case 96:
                iconIndex = 14;
                return;
            case 97:
                iconIndex = 15;
                return;
            case 98:
                iconIndex = 16;
                return;
            case 99:
                iconIndex = 18;
                return;
            case 100:
                iconIndex = 19;
                return;
            default:
                return;
        }
    }

    // Item category lookups
    public static byte categoryOf(byte kind) {
        // Categories are single bits so they can be tested against classMask; e.g. kind 20 gives
        // 4. Kinds 47-71 give 64, which no class mask contains, and 0, negatives or kinds above 71
        // give −1.
        if (kind <= 0) return -1;
        if (kind < 11) return 1;
        if (kind < 18) return 2;
        if (kind < 25) return 4;
        if (kind < 33) return 8;
        if (kind < 41) return 16;
        if (kind < 47) return 32;
        if (kind < 72) return 64;
        return -1;
    }

    /**
     * Index into world.iconSet.icons, as used by removeItem; kinds 47-71 are split finer, e.g. 49
     * gives 7 and 59-65 give 10.
     */
    public static byte subCategoryOf(byte kind) {
        if (kind <= 0) return -1;
        if (kind < 11) return 0;
        if (kind < 18) return 1;
        if (kind < 25) return 3;
        if (kind < 33) return 4;
        if (kind < 41) return 5;
        if (kind < 47) return 2;
        if (kind < 72) {
            if (kind <= 48) return 6;
            if (kind <= 49) return 7;
            if (kind <= 50) return 8;
            if (kind <= 58) return 9;
            if (kind <= 65) return 10;
            if (kind <= 66) return 11;
            if (kind <= 71) return 12;
        }
        return -1;
    }

    // Pathfinding / movement
    public final void moveTo(int targetX, int targetY, boolean animate) {
        // Same as moveTo with avoidOccupied false.
        moveTo(targetX, targetY, animate, false);
    }

    /**
     * With animate the path comes from findPath over world.moveMap; otherwise it is a straight
     * line along x, then y. Both end in state 1 so that update walks it from index 1.
     */
    public final void moveTo(int targetX, int targetY, boolean animate, boolean avoidOccupied) {
        if (animate) {
            path = findPath(tileX, tileY, targetX, targetY);
        } else {
            // Only non-animated moves onto an occupied tile look for a neighbour.
            if (avoidOccupied && world.unitAt(targetX, targetY) != null) {
                // look for a free tile in the same row or column around the target
                boolean found = false;
                for (int nx = targetX - 1; nx <= targetX + 1; nx++) {
                    for (int ny = targetY - 1; ny <= targetY + 1; ny++) {
                        // Skips the four diagonals, so the order tried is west, north, the tile
                        // itself, south, east; when all are taken the target stays as given.
                        if (((nx != targetX || ny == targetY) && nx != targetX) && ny != targetY) continue;
                        if (world.unitAt(nx, ny) == null) {
                            targetX = nx;
                            targetY = ny;
                            found = true;
                            break;
                        }
                    }
                    if (found) break;
                }
            }

            // Example: from (2, 3) to (4, 1) this builds (2,3), (3,3), (4,3), (4,2), (4,1).
            path = new Vector();
            short[] start = new short[]{tileX, tileY};
            path.addElement(start);

            short cx = tileX;
            int dx = Math.abs(targetX - tileX);
            if (dx > 0) {
                // dirX is +1 or −1.
                int dirX = (targetX - tileX) / dx;
                for (int i = 0; i < dx; i++) {
                    cx += dirX;
                    short[] step = new short[]{cx, tileY};
                    path.addElement(step);
                }
            }

            short cy = tileY;
            int dy = Math.abs(targetY - tileY);
            if (dy > 0) {
                int dirY = (targetY - tileY) / dy;
                for (int i = 0; i < dy; i++) {
                    cy += dirY;
                    short[] step = new short[]{cx, cy};
                    path.addElement(step);
                }
            }
        }

        pathTargetX = (byte) targetX;
        pathTargetY = (byte) targetY;
        // Index 1 skips the start tile in element 0; a path holding only that element ends on the
        // next update.
        pathIndex = 1;
        state = 1;
    }

    // Walks back from the target along the highest values of the move map
    public final Vector findPath(int fromX, int fromY, int toX, int toY) {
        Vector path = null;
        short[] endNode = new short[]{(short) toX, (short) toY};
        // Base case: this tile becomes element 0, and at the top level the one-tile path.
        if (fromX == toX && fromY == toY) {
            path = new Vector();
            path.addElement(endNode);
            return path;
        }

        byte westVal = 0, eastVal = 0, northVal = 0, southVal = 0;
        if (toY > 0) northVal = world.moveMap[toY - 1][toX];
        if (toY < world.mapHeight - 1) southVal = world.moveMap[toY + 1][toX];
        if (toX > 0) westVal = world.moveMap[toY][toX - 1];
        if (toX < world.mapWidth - 1) eastVal = world.moveMap[toY][toX + 1];

        byte bestVal = (byte) Math.max(Math.max(northVal, southVal), Math.max(westVal, eastVal));

        if (bestVal == northVal) {
            path = findPath(fromX, fromY, toX, toY - 1);
        } else if (bestVal == southVal) {
            path = findPath(fromX, fromY, toX, toY + 1);
        } else if (bestVal == westVal) {
            path = findPath(fromX, fromY, toX - 1, toY);
        } else if (bestVal == eastVal) {
            path = findPath(fromX, fromY, toX + 1, toY);
        }
        path.addElement(endNode);
        return path;
    }

    // Combat logic
    public final Unit[] nearbyUnits(int x, int y, byte mode) {
        // Range comes from the equipped weapon.
        return collectTargets(x, y, getEquipStat((byte) 3), getEquipStat((byte) 4), mode);
    }

    // mode 0: other alliances (and placeholders on terrain 7), mode 2: own alliance
    public final Unit[] collectTargets(int x, int y, int minRange, int maxRange, byte mode) {
        // Every in-map tile at Manhattan distance minRange to maxRange is checked; modes other
        // than 0 and 2 return an empty array. Placeholders are new off-grid units with typeId and
        // team −1 in state 4, so paintBody never draws them.
        Vector targets = new Vector();
        int minX = x - maxRange;
        if (minX < 0) minX = 0;
        int minY = y - maxRange;
        if (minY < 0) minY = 0;
        int maxX = x + maxRange;
        if (maxX >= world.mapWidth) maxX = world.mapWidth - 1;
        int maxY = y + maxRange;
        if (maxY >= world.mapHeight) maxY = world.mapHeight - 1;

        for (int cx = minX; cx <= maxX; cx++) {
            for (int cy = minY; cy <= maxY; cy++) {
                int dist = Math.abs(cx - x) + Math.abs(cy - y);
                if (dist >= minRange && dist <= maxRange) {
                    if (mode == 0) {
                        Unit unit = world.unitAt(cx, cy);
                        if (unit != null) {
                            if (world.alliances[unit.team] != world.alliances[team]) targets.addElement(unit);
                        } else if (world.terrainAt(cx, cy) == 7) {
                            Unit spiritUnit = spawn((byte) -1, (byte) -1, cx, cy, false);
                            spiritUnit.state = 4;
                            targets.addElement(spiritUnit);
                        }
                    } else if (mode == 2) {
                        Unit unit = world.unitAt(cx, cy);
                        if (unit != null && world.alliances[unit.team] == world.alliances[team]) targets.addElement(unit);
                    }
                }
            }
        }
        Unit[] result = new Unit[targets.size()];
        targets.copyInto(result);
        return result;
    }

    /**
     * Floods from the unit's tile with rank + 1 points and no blocked direction. With a map of
     * zeros a tile is marked only if at least 1 point is left on arrival: rank 3 on cost-1 ground
     * marks 4 at the start, then 3, 2, 1 along a line.
     */
    public final void markReach(byte[][] map) {
        floodReach(map, tileX, tileY, rank + 1, -1, tier, team, false);
    }

    // Flood fill of movement points; direction is the side the step came from
    public static boolean floodReach(byte[][] map, int x, int y, int remaining, int direction, byte tier, byte team, boolean findTarget) {
        // Returns when the tile already holds as many points or more, which ends the recursion
        // while letting a cheaper later route raise a tile's value.
        if (remaining <= map[y][x]) return false;

        map[y][x] = (byte) remaining;

        // With findTarget the fill stops at the first visited tile holding no unit (the start
        // included), in depth-first order north, south, west, east.
        if (findTarget && world.unitAt(x, y) == null) return true;

        int cost;

        // The neighbour receives what is left after its cost, e.g. 5 points into cost 2 leaves 3.
        // Direction 1 means the tile was entered moving south, so north is not tried again; 2, 4
        // and 8 do the same after moving north, east and west.
        if (direction != 1 && (cost = remaining - terrainCost(x, y - 1, tier, team)) >= 0) {
            if (floodReach(map, x, y - 1, cost, 2, tier, team, findTarget)) {
                if (findTarget) return true;
            }
        }

        if (direction != 2 && (cost = remaining - terrainCost(x, y + 1, tier, team)) >= 0) {
            if (floodReach(map, x, y + 1, cost, 1, tier, team, findTarget)) {
                if (findTarget) return true;
            }
        }

        if (direction != 4 && (cost = remaining - terrainCost(x - 1, y, tier, team)) >= 0) {
            if (floodReach(map, x - 1, y, cost, 8, tier, team, findTarget)) {
                if (findTarget) return true;
            }
        }

        if (direction != 8 && (cost = remaining - terrainCost(x + 1, y, tier, team)) >= 0) {
            if (floodReach(map, x + 1, y, cost, 4, tier, team, findTarget)) {
                if (findTarget) return true;
            }
        }

        return false;
    }

    /**
     * Off-map costs 10000 and tiles held by another alliance 1000, beyond any byte point count, so
     * the fill never enters them; allied units can be passed. Terrain 2 costs 3 for tier 4 and 1
     * for tier 5; everything else comes from World.moveCost.
     */
    private static int terrainCost(int x, int y, byte tier, byte team) {
        if (x < 0 || y < 0 || x >= world.mapWidth || y >= world.mapHeight) return 10000;

        Unit blocker = world.unitAt(x, y);
        if (blocker != null && world.alliances[blocker.team] != world.alliances[team]) return 1000;

        byte terrain = world.terrainAt(x, y);

        if (tier == 4 && terrain == 2) return 3;
        if (tier == 5 && terrain == 2) return 1;
        return World.moveCost[terrain];
    }

    /**
     * Keeps a running high for each stat over team 0 units in world.units, starting from 8; values
     * never drop. Column 6 holds the xpBonus high, and column 7 stays 8.
     */
    public static void updateStatPeaks() {
        if (maxStats == null) {
            maxStats = new byte[8];
            for (int i = 0; i < maxStats.length; i++) maxStats[i] = 8;
        }

        int count = world.units.size();
        for (int i = 0; i < count; i++) {
            Unit unit = (Unit) world.units.elementAt(i);
            if (unit.team == 0) {
                if (unit.power > maxStats[0]) maxStats[0] = unit.power;
                if (unit.accuracy > maxStats[1]) maxStats[1] = unit.accuracy;
                if (unit.evasion > maxStats[2]) maxStats[2] = unit.evasion;
                if (unit.armor > maxStats[3]) maxStats[3] = unit.armor;
                if (unit.speed > maxStats[4]) maxStats[4] = unit.speed;
                if (unit.morale > maxStats[5]) maxStats[5] = unit.morale;
                int xp = xpBonus(unit);
                if (xp > maxStats[6]) maxStats[6] = (byte) xp;
            }
        }
    }

    /**
     * Only team 2 units on stage 1 or later gain: each stat gets statBonus and is capped at 99,
     * experience gets ten times the stat 6 bonus, capped at 800. From stage 4, except 10 and 11, a
     * unit without a tertiary item has a 10% chance of a random kind 1-70; rolling 39, 40 or 46
     * gives nothing. Returns 0 every time.
     */
    private static int enhance(Unit unit) {
        if (unit.team != 2) return 0;
        if (world.stage <= 0) return 0;

        unit.power += statBonus(unit, (byte) 0);
        if (unit.power > 99) unit.power = 99;

        unit.accuracy += statBonus(unit, (byte) 1);
        if (unit.accuracy > 99) unit.accuracy = 99;

        unit.evasion += statBonus(unit, (byte) 2);
        if (unit.evasion > 99) unit.evasion = 99;

        unit.armor += statBonus(unit, (byte) 3);
        if (unit.armor > 99) unit.armor = 99;

        unit.speed += statBonus(unit, (byte) 4);
        if (unit.speed > 99) unit.speed = 99;

        unit.morale += statBonus(unit, (byte) 5);
        if (unit.morale > 99) unit.morale = 99;

        unit.experience += statBonus(unit, (byte) 6) * 10;
        if (unit.experience > 800) unit.experience = 800;

        if (world.stage >= 4 && world.stage != 10 && world.stage != 11 && unit.tertiaryItem == 0 && Rand.nextInt(100) < 10) {
            int accessoryKind = Rand.between(1, 70);
            if (accessoryKind != 39 && accessoryKind != 40 && accessoryKind != 46) {
                unit.tertiaryItem = (byte) accessoryKind;
            }
        }
        return 0;
    }

    /**
     * Extra stat points given by enhance. Stat 0 starts from bonusPower, stat 3 from kindArmor of
     * the equipped item, and stat 4 from bonusSpeed plus kindSpeed. On top of that comes a half or
     * a quarter of the gap to the recorded team 0 peak, but only after updateStatPeaks has run at
     * least once.
     */
    private static int statBonus(Unit unit, byte stat) {
        int bonus = 0;
        if (stat == 0) bonus = unit.bonusPower;
        if (stat == 3) bonus = kindArmor(unit.equippedItem);
        if (stat == 4) bonus = unit.bonusSpeed + kindSpeed(unit.equippedItem);
        if (maxStats == null) return bonus;

        switch (stat) {
            case 0:
                // Subtraction binds tighter than >>, so this is (peak − stat) / 4 rounded down;
                // e.g. peak 40 over power 20 adds 5.
                if (maxStats[0] > unit.power) bonus += maxStats[0] - unit.power >> 2;
                break;
            case 1:
                if (maxStats[1] > unit.accuracy) bonus += maxStats[1] - unit.accuracy >> 1;
                break;
            case 2:
                if (maxStats[2] > unit.evasion) bonus += maxStats[2] - unit.evasion >> 1;
                break;
            case 3:
                if (maxStats[3] > unit.armor) bonus += maxStats[3] - unit.armor >> 2;
                break;
            case 4:
                if (maxStats[4] > unit.speed) bonus += maxStats[4] - unit.speed >> 1;
                break;
            case 5:
                if (maxStats[5] > unit.morale) bonus += maxStats[5] - unit.morale >> 2;
                break;
            case 6:
                int xp = xpBonus(unit);
                if (maxStats[6] > xp) bonus += maxStats[6] - xp >> 2;
                break;
        }
        return bonus;
    }

    /**
     * Same base as statBonus (status bonuses plus the extras of items 22 and 29), then for team 1
     * units with a leader, half the gap to the leader's stat; e.g. leader speed 20 over 14 adds 3.
     * Stats above 5 give 0.
     */
    public static int itemBonus(Unit unit, byte stat) {
        int bonus = 0;
        if (stat == 0) bonus = unit.bonusPower;
        if (stat == 3) bonus = kindArmor(unit.equippedItem);
        if (stat == 4) bonus = unit.bonusSpeed + kindSpeed(unit.equippedItem);
        if (leader == null || unit.team != 1) return bonus;

        switch (stat) {
            case 0:
                if (leader.power > unit.power) bonus += leader.power - unit.power >> 1;
                break;
            case 1:
                if (leader.accuracy > unit.accuracy) bonus += leader.accuracy - unit.accuracy >> 1;
                break;
            case 2:
                if (leader.evasion > unit.evasion) bonus += leader.evasion - unit.evasion >> 1;
                break;
            case 3:
                if (leader.armor > unit.armor) bonus += leader.armor - unit.armor >> 1;
                break;
            case 4:
                if (leader.speed > unit.speed) bonus += leader.speed - unit.speed >> 1;
                break;
            case 5:
                if (leader.morale > unit.morale) bonus += leader.morale - unit.morale >> 1;
                break;
        }
        return bonus;
    }

    /**
     * Attack value before the roll. The steps run in this order: a base from the class group, ±1
     * for weapon advantage, doubling when bypassDefense is set, subtracting defenseAgainst of the
     * defender (skipped for weapon 40), halving if the defender holds item 28, then a floor of
     * 0. For example, power 10 with weapon 1 (stat 0 is 6) gives 16, plus 1 with advantage gives
     * 17, minus armor 5 gives 12.
     */
    public static int attackValue(Unit attacker, byte weapon, Unit defender, boolean bypassDefense) {
        if (weapon == 0) return 0;

        int hit = 0;
        // Groups 0 and 1 hit with power, its bonus and the weapon's stat 0; group 2 with speed +
        // 10 and no weapon stat; other groups with speed, its bonus and the weapon's stat 0.
        switch (classGroup(weapon)) {
            case 0:
            case 1:
                hit = attacker.power + itemBonus(attacker, (byte) 0) + statValue((byte) 0, weapon);
                break;
            case 2:
                hit = attacker.speed + 10;
                break;
            default:
                hit = attacker.speed + itemBonus(attacker, (byte) 4) + statValue((byte) 0, weapon);
                break;
        }

        // Advantage on either side moves the value by 1; valueOf passes no defender and skips
        // this.
        if (defender != null) {
            if (hasAdvantage(attacker, defender)) hit++;
            else if (hasAdvantage(defender, attacker)) hit--;
        }

        if (bypassDefense) hit *= 2;

        if (defender != null) {
            if (weapon != 40) hit -= defenseAgainst(defender, weapon);

            // Halved after defense is taken off, so 12 becomes 6.
            if (defender.equippedItem == 28) hit >>= 1;
        }
        if (hit < 0) hit = 0;
        return hit;
    }

    // Weapon triangle advantage of the attacker over the defender
    public static boolean hasAdvantage(Unit attacker, Unit defender) {
        // Categories form a cycle, 1 beats 4, 4 beats 2 and 2 beats 1; among kinds 33-38, 35/36
        // beat 33/34, 37/38 beat 35/36 and 33/34 beat 37/38. All other pairs give false.
        byte attackerCategory = categoryOf(attacker.equippedItem);
        byte defenderCategory = categoryOf(defender.equippedItem);
        if (attackerCategory == 1 && defenderCategory == 4) return true;
        if (attackerCategory == 4 && defenderCategory == 2) return true;
        if (attackerCategory == 2 && defenderCategory == 1) return true;
        if ((attacker.equippedItem == 35 || attacker.equippedItem == 36) && (defender.equippedItem == 33 || defender.equippedItem == 34))
            return true;
        if ((attacker.equippedItem == 37 || attacker.equippedItem == 38) && (defender.equippedItem == 35 || defender.equippedItem == 36))
            return true;
        if (attacker.equippedItem == 33 || attacker.equippedItem == 34) {
            if (defender.equippedItem == 37 || defender.equippedItem == 38) return true;
        }
        return false;
    }

    /**
     * Sums (accuracy + bonus) × 3, the weapon's stat 1 and xpBonus, moves 15 either way for
     * advantage and clamps to 0-200. With an attacker it then subtracts the attacker's
     * two-argument defenseRating and clamps to 0-100. Example: accuracy 10, weapon 1 (stat 1 is
     * 70) and xpBonus 5 give 105.
     */
    public static int evadeChance(Unit defender, byte weapon, Unit attacker) {
        int evade = (defender.accuracy + itemBonus(defender, (byte) 1)) * 3;
        evade += statValue((byte) 1, weapon) + xpBonus(defender);

        if (attacker != null) {
            if (hasAdvantage(defender, attacker)) evade += 15;
            else if (hasAdvantage(attacker, defender)) evade -= 15;
        }

        if (evade < 0) evade = 0;
        if (evade > 200) evade = 200;

        if (attacker != null) {
            evade -= defenseRating(attacker, attacker.equippedItem);
            if (evade < 0) evade = 0;
            if (evade > 100) evade = 100;
        }
        return evade;
    }

    /**
     * Accuracy plus bonus, the weapon's stat 2 and xpBonus, at most 99; a charm (item 68) held by
     * the attacker drops it to 0.
     */
    public static int defenseRating(Unit defender, byte weapon, Unit attacker) {
        int rating = defender.accuracy + itemBonus(defender, (byte) 1) + statValue((byte) 2, weapon) + xpBonus(defender);
        if (attacker != null) {
            if (carriesCharm(attacker)) rating = 0;
        }
        if (rating > 99) rating = 99;
        return rating;
    }

    // Combat defense against a weapon, and defense rating
    private static final int defenseAgainst(Unit defender, byte weapon) {
        int defense = 0;

        // The defense type follows the weapon passed to attackValue. Groups 0 and 1 meet armor plus
        // terrain, group 2 meets nothing, and all other groups meet speed.
        switch (classGroup(weapon)) {
            case 0:
            case 1:
                defense = armorValue(defender);
                break;
            case 2:
                defense = 0;
                break;
            default:
                defense = shieldValue(defender);
                break;
        }

        if (defense < 0) defense = 0;
        return defense;
    }

    /**
     * Armor plus its bonus (item 22 adds 8) plus the defense of the unit's own tile, so the value
     * changes as the unit moves.
     */
    private final static int armorValue(Unit unit) {
        int armor = unit.armor + itemBonus(unit, (byte) 3);
        return armor + World.terrainDefense[world.terrainAt(unit.tileX, unit.tileY)];
    }

    /**
     * Half the speed total in normal mode, two thirds in hard mode; e.g. 12 gives 6 or 8.
     */
    private final static int shieldValue(Unit unit) {
        int shield;
        if (hardMode) shield = ((unit.speed + itemBonus(unit, (byte) 4)) * 2) / 3;
        else shield = (unit.speed + itemBonus(unit, (byte) 4)) >> 1;
        return shield;
    }

    // Stat calculation lookups
    public static int defenseRating(Unit unit, byte weapon) {
        // attackRoll counts double, plus morale and its bonus; weapon 21 adds 20 and the tile's
        // avoid value comes last, then the sum is clamped to 0-200.
        int rating = unit.attackRoll(weapon) * 2 + unit.morale + itemBonus(unit, (byte) 5);
        rating += kindDefense(weapon);        // weapon property effects

        rating += World.terrainAvoid[world.terrainAt(unit.tileX, unit.tileY)];
        if (rating > 200) rating = 200;
        if (rating <= 0) rating = 0;
        return rating;
    }

    /**
     * True when the margin in attackRoll is at least 5, each side using its own equipped weapon.
     */
    public static boolean outclasses(Unit first, Unit second) {
        if (first.attackRoll(first.equippedItem) - second.attackRoll(second.equippedItem) >= 5) return true;
        return false;
    }

    /**
     * Evasion plus its bonus minus the weapon's stat 5; e.g. evasion 8 with weapon 1 (stat 5 is 4)
     * gives 4. It can be negative.
     */
    private int attackRoll(byte weapon) {
        int result = evasion + itemBonus(this, (byte) 2);
        result -= statValue((byte) 5, weapon);
        return result;
    }

    // Combat results
    public final int getAttackChance(Unit target, boolean hitConfirmed) {
        // With a confirmed hit on a target, the chance follows the power gap, floored at 60 for
        // isBoss targets and 10 otherwise, or is 100 or a 75-100 roll in hard mode; e.g. target
        // power 120 against 90 gives 35 + 10 = 45. Otherwise it falls with level, from 15 at level
        // 0 to 1 at level 23 and 0 from 24. Item 7 and world bonus 2 each double it, capped at
        // 100.
        int chance = 0;
        if (hitConfirmed && target != null) {
            if (target.isBoss()) {
                // Division truncates toward zero, so a gap of −4 counts as −1.
                if (hardMode) chance = 100;
                else chance = Math.max(50 + ((power(target) - power(this)) / 3), 60);

                if (chance > 100) chance = 100;
            } else {
                if (hardMode) chance = Rand.between(75, 100);
                else chance = Math.max(35 + ((power(target) - power(this)) / 3), 10);

                if (chance > 100) chance = 100;
            }
        } else {
            switch (level + 1) {
                case 1:
                    chance = 15;
                    break;
                case 2:
                    chance = 14;
                    break;
                case 3:
                    chance = 13;
                    break;
                case 4:
                    chance = 12;
                    break;
                case 5:
                    chance = 12;
                    break;
                case 6:
                    chance = 11;
                    break;
                case 7:
                    chance = 10;
                    break;
                case 8:
                    chance = 10;
                    break;
                case 9:
                    chance = 9;
                    break;
                case 10:
                    chance = 9;
                    break;
                case 11:
                    chance = 8;
                    break;
                case 12:
                    chance = 7;
                    break;
                case 13:
                    chance = 7;
                    break;
                case 14:
                    chance = 6;
                    break;
                case 15:
                    chance = 6;
                    break;
                case 16:
                    chance = 5;
                    break;
                case 17:
                    chance = 5;
                    break;
                case 18:
                    chance = 4;
                    break;
                case 19:
                    chance = 4;
                    break;
                case 20:
                    chance = 4;
                    break;
                case 21:
                    chance = 3;
                    break;
                case 22:
                    chance = 3;
                    break;
                case 23:
                    chance = 2;
                    break;
                case 24:
                    chance = 1;
                    break;
            }
        }

        if (isSquire()) chance *= 2;
        if (World.hasBonus(2)) chance *= 2;
        if (chance > 100) chance = 100;
        return chance;
    }

    /**
     * One point per 10 experience, so 450 gives 45. Hard-mode team 1 units also get half the
     * leader's points. Capped at 99.
     */
    private static int xpBonus(Unit unit) {
        int bonus = unit.experience / 10;

        if (hardMode && leader != null && unit.team == 1) {
            bonus += (leader.experience / 10) >> 1;
        }
        if (bonus >= 99) bonus = 99;
        return bonus;
    }

    /**
     * Item 22 adds 8 to stat 3 bonuses; no other kind adds any.
     */
    private static int kindArmor(byte weapon) {
        int bonus = 0;
        if (weapon == 22) bonus = 8;
        return bonus;
    }

    /**
     * Item 21 adds 20 to the two-argument defenseRating.
     */
    private static int kindDefense(byte weapon) {
        int bonus = 0;
        if (weapon == 21) bonus = 20;
        return bonus;
    }

    /**
     * Item 29 adds 5 to stat 4 bonuses.
     */
    private static int kindSpeed(byte weapon) {
        int bonus = 0;
        if (weapon == 29) bonus = 5;
        return bonus;
    }

    // Starting item sets
    public static Vector starterItems(byte typeId, boolean newGame) {
        // A new game always gets set 0; otherwise the set comes from itemSetOf[typeId]. Each kind
        // becomes a {kind, uses} pair with default uses, e.g. kind 47 starts with 3.
        byte gameSet = 0;

        if (!newGame) gameSet = itemSetOf[typeId];
        byte[] kinds = null;
        if (gameSet != -1) kinds = itemSets[gameSet];
        if (kinds == null) return new Vector();

        Vector result = new Vector(kinds.length);
        for (int i = 0; i < kinds.length; i++) {
            byte[] item = new byte[2];
            item[0] = kinds[i];
            item[1] = (byte) statValue((byte) 6, kinds[i]);
            result.addElement(item);
        }
        return result;
    }

    /**
     * Same pairing as starterItems over rareKinds, e.g. kind 6 gets 20 uses.
     */
    public static Vector defaultItems() {
        Vector result = new Vector(rareKinds.length);
        for (int i = 0; i < rareKinds.length; i++) {
            byte[] item = new byte[2];
            item[0] = rareKinds[i];
            item[1] = (byte) statValue((byte) 6, rareKinds[i]);
            result.addElement(item);
        }
        return result;
    }

    /**
     * The unit's power plus 15 when (x, y) is terrain 4; the tile tested may differ from the
     * unit's own, which power still uses through armorValue.
     */
    public static int terrainBonus(Unit unit, int x, int y, Unit target) {
        if (unit == null) return 0;
        int bonus = power(unit);

        byte terrain = world.terrainAt(x, y);
        if (terrain == 4) bonus += 15;
        return bonus;
    }

    // Overall strength estimate of a unit
    public static int power(Unit unit) {
        // Varies between calls for units holding item 14, through isHealer in valueOf; tier 8 adds
        // 1000.
        int total = unit.maxHealth + valueOf(unit) + armorPower(unit) + shieldPower(unit) + unit.rank;
        if (unit.tier == 8) total += 1000;
        return total;
    }

    public static int totalPower() {    // sums the power of team 0
        int total = 0;
        for (int i = 0; i < world.units.size(); i++) {
            Unit unit = (Unit) world.units.elementAt(i);
            if (unit.team == 0) total += power(unit);
        }
        return total;
    }

    // Offensive value of a unit's equipped item
    public static int valueOf(Unit unit) {
        // Group 2 weapons are worth 0. Otherwise weapon attack × 3 is scaled by evadeChance / 2 +
        // 50 percent, by attackRoll + 100 percent, by 1.2, 1.5 and 1.3 for groups 3-9, magic and
        // healers, and last by the three-argument defenseRating + 100 percent. Example: attack 16
        // and evadeChance 105 give 16 × 3 × 102 / 100 = 48, then attackRoll 4 gives 49.
        int value = 0;

        int weaponPower = attackValue(unit, unit.equippedItem, null, false);
        byte itemClass = classGroup(unit.equippedItem);
        if (itemClass == 2) return 0;

        value = weaponPower * 3 * ((evadeChance(unit, unit.equippedItem, null) / 2) + 50) / 100;
        value = value * (unit.attackRoll(unit.equippedItem) + 100) / 100;

        if (itemClass >= 3 && itemClass <= 9) value = value * 12 / 10;
        if (isMagic(unit.equippedItem)) value = value * 15 / 10;
        if (unit.isHealer()) value = value * 13 / 10;

        value = value * (defenseRating(unit, unit.equippedItem, null) + 100) / 100;
        return value;
    }

    /**
     * Example: armorValue 5 with defense rating 40 gives 5 × 3 × 120 / 100 = 18, and attackRoll 4
     * keeps 18 after integer division.
     */
    private static int armorPower(Unit unit) {
        int value = armorValue(unit) * 3 * ((defenseRating(unit, unit.equippedItem) / 2) + 100) / 100;
        value = value * (unit.attackRoll(unit.equippedItem) + 100) / 100;
        return value;
    }

    /**
     * Same scaling as armorPower, applied to shieldValue.
     */
    private static int shieldPower(Unit unit) {
        int value = shieldValue(unit) * 3 * ((defenseRating(unit, unit.equippedItem) / 2) + 100) / 100;
        value = value * (unit.attackRoll(unit.equippedItem) + 100) / 100;
        return value;
    }

    // Rendering
    public final void paint(Graphics g, int offsetX, int offsetY) {
        if (tier != 8) {    // tier 8 is never culled
            // Units are tested as a 24-pixel box against the screen edges.
            if (posX + offsetX >= world.screenWidth) return;
            if (posX + offsetX + 24 <= 0) return;

            if (posY + offsetY >= world.screenHeight) return;
            if (posY + offsetY + 24 <= 0) return;
        }
        paintBody(g, offsetX, offsetY, false);
    }

    // Selects the correct sprite based on tier and renders
    private void paintBody(Graphics g, int offsetX, int offsetY, boolean force) {
        // Placeholders (state 4) and status 1 units are never drawn.
        if ((state == 4) || hasStatus((byte) 1)) {
            return;
        }
        if (flashing) {
            int flashDx;
            // Flashing shifts the image 2 pixels toward the facing side, which update flips every
            // call.
            if (facingLeft) flashDx = -2;
            else flashDx = 2;
            int flashDy = (Rand.next() % 1);
            if (tier != 8) {
                super.paint(g, offsetX + flashDx, offsetY + flashDy);
            } else {
                super.paint(g, offsetX + 12 - (width >> 1) + flashDx, offsetY + 24 - height + flashDy);
            }
        } else {
            if (tier == 8) {
                // Tier 8 images are centred on the 24-pixel tile and bottom-aligned; e.g. a 32 ×
                // 40 image is drawn 4 pixels left and 16 pixels up.
                super.paint(g, offsetX + 12 - (width >> 1), offsetY + 24 - height);
            } else if (force || (state == 2)) {
                // Team 2 uses the second row of world.teamSprites and every other team the first;
                // these sprites are shared, so the unit's pixel position is added here.
                if (team == 2) {
                    world.teamSprites[1][tier].draw(g, posX + offsetX, posY + offsetY);
                } else {
                    world.teamSprites[0][tier].draw(g, posX + offsetX, posY + offsetY);
                }
            } else {
                super.paint(g, offsetX, offsetY);
            }
        }
    }

    // Stats overlay
    public final int paintInfo(Graphics g, int minX, int minY, int maxX, byte hp, int minWidth, boolean showIcon, boolean showBar, boolean showText) {
        int x = minX;
        int y = minY;

        if (showIcon) {
            world.drawIcon(g, 0, minX, minY, maxX);
            x += 28;
        }

        if (showText) {
            String statusText = hp + "/" + maxHealth;
            int hpWidth = Rand.textWidth((byte) 0, statusText);
            Rand.drawText(g, statusText, x, y + 6, 0, Graphics.VCENTER | Graphics.LEFT);
            x += hpWidth;
        }
        int actualWidth = x - minX;
        if (actualWidth < minWidth) actualWidth = minWidth;
        // minY is reused as the bar's y position.
        minY = y + 13 + 2;
        x = minX;

        if (showBar) {
            World.drawHealthBar(g, this, hp, x, minY, actualWidth);
        }
        return actualWidth;
    }
}
