/*
 * Exercises unit movement. markReach and floodReach fill a byte grid indexed [y][x] with the steps
 * left, and moveTo builds a path of short[] {x, y} steps that is walked as world ticks pass.
 * nearbyUnits, canAttackFrom and markRange decide what a unit can strike. The helpers give each
 * reach a fresh world.moveMap and turn a path into text, so results can be compared with the fixed
 * stage 1 layout.
 */
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.*;

public class MovementTest extends GameCase {
    // Stage 1's enemies stand on (4,1), (5,3) and (4,5); the hero on (1,5).

    static byte[][] reach(Unit unit, int rank) {
        unit.rank = (byte) rank;
        world.moveMap = new byte[world.mapHeight][world.mapWidth];
        unit.markReach(world.moveMap);
        return world.moveMap;
    }

    /**
     * Renders the steps as "x,y" pairs joined by spaces, for example "2,2 3,2"; trim drops the
     * final space.
     */
    static String path(Unit unit) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < unit.path.size(); i++) {
            short[] step = (short[]) unit.path.elementAt(i);
            s.append(step[0]).append(',').append(step[1]).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void markReachSpendsRankPlusOneOverTheTerrain() {
        byte[][] map = reach(unit(0, 0, 2, 2, 1), 1);
        int marked = 0;
        for (int y = 0; y < world.mapHeight; y++) {
            for (int x = 0; x < world.mapWidth; x++) if (map[y][x] > 0) marked++;
        }
        assertEquals(5, marked);
        assertEquals(2, map[2][2]);
        assertEquals(1, map[1][2]);
        assertEquals(1, map[3][2]);
        assertEquals(1, map[2][1]);
        assertEquals(1, map[2][3]);
    }

    @Test
    public void tiersFourAndFiveCrossTerrainTwoAtTheirOwnCost() {
        assertEquals(0, reach(unit(0, 0, 5, 1, 1), 3)[0][5]);
        assertEquals(1, reach(unit(12, 0, 5, 1, 1), 3)[0][5]);
        assertEquals(3, reach(unit(15, 0, 5, 1, 25), 3)[0][5]);
        assertEquals(0, world.moveMap[2][6]);
    }

    @Test
    public void enemiesBlockAndAlliesDoNot() {
        assertEquals(0, reach(unit(0, 0, 5, 1, 1), 3)[1][4]);
        assertEquals(3, reach(unit(0, 2, 5, 1, 1), 3)[1][4]);
        assertEquals(2, reach(unit(0, 0, 2, 5, 1), 2)[5][1]);
    }

    @Test
    public void findTargetStopsAtTheFirstFreeTile() {
        byte[][] map = new byte[world.mapHeight][world.mapWidth];
        assertTrue(Unit.floodReach(map, 1, 5, 3, -1, (byte) 0, (byte) 0, true));
        assertEquals(2, map[4][1]);
        assertEquals(0, map[6][1]);
        assertEquals(0, map[5][0]);
    }

    @Test
    public void moveToWalksTileByTileLeavingSmokeThatGoes() throws Exception {
        Unit unit = unit(0, 0, 2, 2, 1);
        unit.moveTo(2, 4, false);
        int[] puffs = {0};
        waitFor("the walk", () -> {
            puffs[0] = Math.max(puffs[0], world.effects.size());
            return unit.state == 0;
        });
        assertEquals(4, unit.tileY);
        assertEquals(96, unit.posY);
        assertNull(unit.path);
        assertTrue(puffs[0] > 0);
        waitFor("the smoke to go", () -> world.effects.isEmpty());
    }

    @Test
    public void findPathWalksBackAlongTheHighestValuesAroundAnEnemy() throws Exception {
        Unit unit = unit(0, 0, 2, 2, 1);
        unit(0, 2, 2, 3, 1);
        reach(unit, 4);
        unit.moveTo(2, 4, true);
        assertEquals("2,2 1,2 1,3 1,4 2,4", path(unit));
        waitFor("the walk", () -> unit.state == 0);
        assertEquals(2, unit.tileX);
        assertEquals(4, unit.tileY);
    }

    @Test
    public void aStraightMoveGoesAcrossThenDownAndAvoidsAnOccupiedTarget() {
        Unit unit = unit(0, 0, 2, 2, 1);
        unit.addStatus((byte) 1);
        unit.moveTo(4, 4, false);
        assertEquals("2,2 3,2 4,2 4,3 4,4", path(unit));

        // With the fourth argument true, an occupied target is swapped for a free neighbour. (4,5)
        // holds an enemy, so (3,5) is chosen; once (3,5) is filled, the choice becomes (4,4).
        unit.moveTo(4, 5, false, true);
        assertEquals(3, unit.pathTargetX);
        assertEquals(5, unit.pathTargetY);
        unit(0, 0, 3, 5, 1);
        unit.moveTo(4, 5, false, true);
        assertEquals(4, unit.pathTargetX);
        assertEquals(4, unit.pathTargetY);
    }

    @Test
    public void aFollowerTrailsOneTileBehind() throws Exception {
        Unit leader = unit(0, 0, 2, 2, 1);
        Unit follower = unit(0, 0, 2, 1, 1);
        leader.target = follower;
        leader.moveTo(2, 4, false);
        waitFor("the walk", () -> leader.state == 0 && follower.state == 0 && follower.tileY == 3);
        assertEquals(4, leader.tileY);
        assertEquals(2, follower.tileX);
    }

    @Test
    public void statusOneFreezesAWalk() throws Exception {
        Unit unit = unit(0, 0, 2, 2, 1);
        unit.addStatus((byte) 1);
        unit.moveTo(2, 4, false);
        long ticks = world.ticks;
        waitFor("some updates", () -> world.ticks > ticks + 200);
        // After more than 200 ticks the unit is still at 48, which is row 2 times 24.
        assertEquals(48, unit.posY);
        unit.clearStatus((byte) 1);
        waitFor("the walk", () -> unit.state == 0);
        assertEquals(4, unit.tileY);
    }

    @Test
    public void nearbyUnitsOffersEnemiesAndPlaceholdersOnTerrainSeven() {
        Unit unit = unit(0, 0, 3, 4, 5);
        Unit ally = unit(0, 1, 5, 5, 1);
        Unit[] targets = unit.nearbyUnits(5, 4, (byte) 0);
        assertEquals(3, targets.length);
        Vector found = new Vector();
        for (int i = 0; i < targets.length; i++) found.addElement(targets[i]);
        assertTrue(found.contains(world.unitAt(5, 3)));
        assertTrue(found.contains(world.unitAt(4, 5)));
        Unit placeholder = targets[2];
        assertEquals(-1, placeholder.team);
        assertEquals(4, placeholder.state);
        assertEquals(6, placeholder.tileX);
        assertEquals(3, placeholder.tileY);
        assertTrue(unit.canAttackFrom(unit.equippedItem, world.unitAt(5, 3), 5, 4, false));

        targets = unit.nearbyUnits(5, 4, (byte) 2);
        assertEquals(2, targets.length);
        assertSame(unit, targets[0]);
        assertSame(ally, targets[1]);
    }

    @Test
    public void canAttackFromMeasuresFromTheOriginAndNeverPassesAlliesOrWeapon39() {
        Unit unit = unit(0, 0, 0, 0, 5);
        Unit enemy = world.unitAt(5, 3);
        assertTrue(unit.canAttackFrom((byte) 5, enemy, 5, 5, false));
        assertTrue(unit.canAttackFrom((byte) 5, enemy, 4, 3, false));
        assertFalse(unit.canAttackFrom((byte) 5, enemy, 5, 6, false));
        assertTrue(unit.canAttackFrom((byte) 5, enemy, 0, 0, true));
        assertFalse(unit.canAttackFrom((byte) 5, hero, 1, 4, true));
        assertFalse(unit.canAttackFrom((byte) 39, enemy, 4, 3, true));
    }

    @Test
    public void markRangeMarksTheRingWithinTheMapAndKeepsPositiveCells() {
        Unit unit = unit(0, 0, 0, 0, 5);
        byte[][] map = new byte[world.mapHeight][world.mapWidth];
        map[0][1] = 5;
        map[1][1] = -3;
        unit.markRange(map, 0, 0, -1, -1);
        assertEquals(0, map[0][0]);
        assertEquals(5, map[0][1]);
        assertEquals(127, map[1][1]);
        assertEquals(127, map[2][0]);
        assertEquals(0, map[3][0]);

        map = new byte[world.mapHeight][world.mapWidth];
        unit.markRange(map, 3, 3, 3, -1);
        assertEquals(0, map[3][1]);
        assertEquals(0, map[3][6]);
        assertEquals(0, map[3][5]);
        unit.markRange(map, 3, 3, -1, 3);
        assertEquals(127, map[3][6]);
        assertEquals(127, map[3][4]);
    }
}
