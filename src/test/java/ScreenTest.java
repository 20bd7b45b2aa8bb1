/*
 * Checks how unit state shows on screen. Status flags change bonuses and the tile colour,
 * resetTurn restores the unit, and engage selects it and draws the bottom panel. The flash shakes
 * the sprite, and paintInfo draws the icon, the health text and the bar.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

public class ScreenTest extends GameCase {
    /**
     * Colours read back from rendered pixels: the player's tile, the panel icon, and the filled
     * and empty parts of the health bar.
     */
    static final int PLAYER = 0x2050FF, ICON = 0xFFD000, FILLED = 0x00C000, EMPTY = 0x800000;

    @Test
    public void statusesSelectionAndTheFlash() throws Exception {
        // Status 4 added twice leaves both bonuses at 5, not 10. (60,60) is the centre of tile
        // (2,2).
        Unit unit = unit(0, 0, 2, 2, 1);
        unit.addStatus((byte) 4);
        unit.addStatus((byte) 4);
        assertEquals(5, unit.bonusPower);
        assertEquals(5, unit.bonusSpeed);
        unit.clearStatus((byte) 4);
        assertFalse(unit.hasStatus((byte) 4));
        assertEquals(0, unit.bonusPower);

        unit.addStatus((byte) 1);
        assertEquals(0xC8B070, pixel(screen(), 60, 60));
        unit.health = 3;
        Unit.resetTurn(unit);
        assertEquals(0, unit.statusFlags);
        assertEquals(20, unit.health);
        assertEquals(PLAYER, pixel(screen(), 60, 60));

        unit.engage();
        assertEquals(2, unit.state);
        assertSame(unit, world.selectedUnit);
        Image screen = screen();
        assertEquals(PLAYER, pixel(screen, 60, 60));
        assertEquals(ICON, pixel(screen, 3, world.screenHeight - 19));
        assertEquals(FILLED, pixel(screen, 3, world.screenHeight - 4));

        Unit.resetTurn(unit);
        unit.startFlash(100);
        boolean facing = unit.facingLeft;
        waitFor("a shake", () -> unit.facingLeft != facing);
        screen = screen();
        assertTrue(pixel(screen, 48, 60) != PLAYER || pixel(screen, 71, 60) != PLAYER);
        unit.startFlash(2);
        waitFor("the end of the flash", () -> !unit.flashing);
    }

    @Test
    public void thePanelShowsTheIconHealthAndBar() {
        Unit unit = unit(0, 0, 2, 2, 1);
        Image image = Image.createImage(120, 40);
        Graphics g = image.getGraphics();
        String text = "5/20";
        // The width returned is 28 plus the width of "5/20" when the given 10 is smaller, and the
        // given 80 when that is larger. Five of twenty health fills the bar up to x 19 and leaves
        // 20 to 79 empty.
        assertEquals(28 + Rand.textWidth((byte) 0, text), unit.paintInfo(g, 0, 0, 120, (byte) 5, 10, true, true, true));
        assertEquals(80, unit.paintInfo(g, 0, 0, 120, (byte) 5, 80, true, true, true));
        assertEquals(ICON, pixel(image, 1, 1));
        assertEquals(FILLED, pixel(image, 19, 16));
        assertEquals(EMPTY, pixel(image, 20, 16));
        assertEquals(EMPTY, pixel(image, 79, 16));
        assertEquals(0xFFFFFF, pixel(image, 85, 16));
    }
}
