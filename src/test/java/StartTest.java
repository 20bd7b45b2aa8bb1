/*
 * Starts the game and checks that stage 1 shows a map seven tiles wide, the hero and three
 * enemies, and their tile colours. It also checks that animation frames change at least 300 ticks
 * apart.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest extends GameCase {
    @Test
    public void theMidletShowsStageOneWithItsUnitsAndRunsTheLoop() throws Exception {
        assertTrue(world.isShown());
        assertEquals(1, world.stage);
        assertEquals(7, world.mapWidth);
        assertEquals(4, world.terrainAt(1, 3));
        assertEquals(4, world.units.size());
        assertEquals(0, hero.team);
        assertEquals(2, ((Unit) world.units.elementAt(3)).team);

        // Tile centres lie at 24 times the tile index plus 12.
        assertEquals(0x70B040, pixel(screen(), 12, 12 + 24 * 4));
        assertEquals(0x2050FF, pixel(screen(), 1 * 24 + 12, 5 * 24 + 12));
        assertEquals(0xE02020, pixel(screen(), 4 * 24 + 12, 1 * 24 + 12));

        byte frame = hero.frame;
        waitFor("a frame", () -> hero.frame != frame);
        long shown = hero.lastMoveTick;
        byte next = hero.frame;
        waitFor("the next frame", () -> hero.frame != next);
        assertTrue(hero.lastMoveTick - shown >= 300);
    }
}
