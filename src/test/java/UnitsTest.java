/*
 * Covers unit creation. Unit.create registers a unit in world.units, the team slot table and the
 * grid. spawnRandom builds an enemy that is not added to world.units, using the source's level and
 * tables for stats, names and loot. Hard mode adds named spawns and stat peaks, and cloneUnit
 * fills hidden enemy slots 74 to 89. Statics such as lastSpawned, lastSelected and maxStats keep
 * their values between calls until cleared.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class UnitsTest extends GameCase {
    @Test
    public void createPlacesMovesAndRemovesAUnit() {
        byte count = world.teamCounts[0];
        Unit unit = Unit.create((byte) 0, (byte) 0, 2, 2);
        assertTrue(world.units.contains(unit));
        assertSame(unit, world.teamUnits[0][unit.slot]);
        assertEquals(count + 1, world.teamCounts[0]);
        assertSame(unit, world.unitAt(2, 2));

        // Tile 3 times 24 gives posX 72, and the old grid cell is freed.
        unit.setPosition(3, 2);
        assertEquals(72, unit.posX);
        assertSame(unit, world.unitAt(3, 2));
        assertNull(world.unitAt(2, 2));

        unit.remove();
        assertNull(world.unitAt(3, 2));
    }

    @Test
    public void onlyTeamZeroOnTheGridGetsSlotsAndTheCountStopsAt127() {
        byte count = world.teamCounts[0];
        Unit.create((byte) 0, (byte) 2, 2, 2);
        Unit.spawn((byte) 0, (byte) 0, 2, 2, false);
        assertEquals(count, world.teamCounts[0]);
        assertEquals(0, world.teamCounts[2]);

        world.teamCounts[0] = 126;
        assertEquals(126, Unit.create((byte) 0, (byte) 0, 2, 2).slot);
        assertEquals(127, Unit.create((byte) 0, (byte) 0, 2, 2).slot);
        assertEquals(127, Unit.create((byte) 0, (byte) 0, 2, 2).slot);
        assertEquals(127, world.teamCounts[0]);
    }

    @Test
    public void spawnRandomBuildsAnEnemyFromTheSourcesLevel() {
        Unit source = unit(0, 0, 2, 2, 1);
        source.level = 9;
        Unit enemy = Unit.spawnRandom(source);

        assertEquals(2, enemy.team);
        assertFalse(world.units.contains(enemy));
        int row = enemy.kind - 101;
        assertTrue(row >= 0 && row <= 3);
        assertTrue(enemy.level >= 8 && enemy.level <= 11);
        assertEquals(6 + 3 * row + (enemy.level < 14 ? 1 : 2), enemy.typeId);
        assertTrue(new String(Unit.lootTable[row]).indexOf(enemy.equippedItem) >= 0);
        assertEquals(enemy.equippedItem, ((byte[]) enemy.items.elementAt(0))[0]);
        assertEquals(Text.get(180 + row), enemy.displayName);
        assertEquals(Text.get(185 + enemy.typeId), enemy.typeLabel);
        assertEquals(enemy.maxHealth, enemy.health);
        assertSame(enemy, Unit.lastSpawned);
        assertSame(source, Unit.lastSelected);

        world.spawnPending = true;
        Unit.clearSelection();
        assertNull(Unit.lastSpawned);
        assertNull(Unit.lastSelected);
        assertFalse(world.spawnPending);
    }

    @Test
    public void spawnedStatsStayUnderTheirCapsAndHealthNeverWraps() {
        Unit source = unit(0, 0, 2, 2, 1);
        source.level = 126;
        for (int i = 0; i < 1000; i++) {
            Unit enemy = Unit.spawnRandom(source);
            byte[] stats = {enemy.power, enemy.accuracy, enemy.evasion, enemy.armor, enemy.speed, enemy.morale, enemy.maxHealth};
            for (int s = 0; s < stats.length; s++) {
                assertTrue(stats[s] >= 0 && stats[s] <= Unit.statCaps[s]);
            }
            assertTrue(enemy.maxHealth > 0);
            if (enemy.level > 0) assertEquals(60, enemy.maxHealth);
        }
        source.level = 0;
        for (int i = 0; i < 100; i++) {
            Unit enemy = Unit.spawnRandom(source);
            assertTrue(enemy.level >= 0 && enemy.level <= 2);
            assertEquals(6 + 3 * (enemy.kind - 101), enemy.typeId);
            if (enemy.typeId == 6) assertTrue(enemy.equippedItem != 5 && enemy.equippedItem != 10);
        }
    }

    @Test
    public void hardModeNamesOneSpawnInTenAndPullsStatsTowardsTheTeamsPeaks() {
        Unit strong = unit(0, 0, 3, 3, 1);
        strong.power = 90;
        Unit.updateStatPeaks();
        assertEquals(90, Unit.maxStats[0]);

        Unit source = unit(0, 0, 2, 2, 1);
        source.level = 1;
        Unit.hardMode = true;
        int named = 0;
        for (int i = 0; i < 500; i++) {
            Unit enemy = Unit.spawnRandom(source);
            assertTrue(enemy.power >= 22);
            assertEquals(0, enemy.tertiaryItem);
            if (enemy.kind < 100) {
                named++;
                assertEquals(Text.get(79 + enemy.kind), enemy.displayName);
                int[] types = {14, 25, 11, 7, 16, 2};
                assertEquals(types[enemy.kind - 94], enemy.typeId);
                if (enemy.kind == 94 || enemy.kind == 99) assertTrue(hasItem(enemy, 68));
                if (enemy.kind == 95) assertEquals(2, enemy.aiMode);
            }
        }
        assertTrue(named > 20 && named < 90);
    }

    @Test
    public void cloneUnitCopiesIntoAHiddenEnemyInAFreeSlot() {
        Unit source = unit(4, 0, 2, 2, 41);
        source.level = 5;
        source.power = 12;
        Unit copy = Unit.cloneUnit(source);

        assertEquals(2, copy.team);
        assertEquals(74, copy.kind);
        assertSame(copy, world.unitBySlot((byte) 74));
        assertTrue(copy.hasStatus((byte) 1));
        assertEquals(4, copy.typeId);
        assertEquals(12, copy.power);
        assertEquals(5, copy.level);
        assertEquals(20, copy.health);
        assertNull(Unit.cloneUnit(null));
    }

    @Test
    public void cloneUnitReusesAHiddenDeadCloneAndFailsWhenTheSlotsAreFull() {
        Unit source = unit(0, 0, 2, 2, 1);
        Unit first = Unit.cloneUnit(source);
        Unit second = Unit.cloneUnit(source);
        assertEquals(75, second.kind);

        first.health = 0;
        Unit third = Unit.cloneUnit(source);
        assertEquals(74, third.kind);
        assertFalse(world.units.contains(first));

        second.health = 0;
        second.clearStatus((byte) 1);
        assertEquals(76, Unit.cloneUnit(source).kind);

        for (int slot = 77; slot < 90; slot++) assertNotNull(Unit.cloneUnit(source));
        assertNull(Unit.cloneUnit(source));
    }

    /**
     * Each item is a byte array whose first byte is its kind.
     */
    static boolean hasItem(Unit unit, int kind) {
        for (int i = 0; i < unit.items.size(); i++) {
            if (((byte[]) unit.items.elementAt(i))[0] == kind) return true;
        }
        return false;
    }
}
