/*
 * Shared harness for the tests. startGame boots the MIDlet once per JVM and records the starting
 * units, the hero and team 0's count. restore puts these back after every test and resets the
 * static settings. Helpers create set-up units, poll for conditions the loop brings about and
 * render the screen into an image.
 */
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts the game's MIDlet once under MicroEmulator's Headless host; each test then runs on the
 * world it shows, and leaves its units and settings as the start made them.
 */
public abstract class GameCase {
    static World world;
    static Unit hero;
    private static Object[] start;
    private static byte teamZero;

    @BeforeClass
    public static void startGame() throws Exception {
        // The world is static, so later test classes reuse the running game instead of starting it
        // again.
        if (world != null) return;
        Headless.main(new String[]{"--appclassloader", "system", "Game"});
        // ticks > 0 means the loop has completed a pass with time elapsed.
        waitFor("the world", () -> Unit.world != null && Unit.world.ticks > 0);
        world = Unit.world;
        start = new Object[world.units.size()];
        world.units.copyInto(start);
        // Relies on the hero being the first element of units.
        hero = (Unit) start[0];
        teamZero = world.teamCounts[0];
    }

    @After
    public void restore() {
        // Holds the loop's lock so that no pass sees the list half rebuilt.
        synchronized (world.units) {
            world.units.removeAllElements();
            for (int i = 0; i < start.length; i++) world.units.addElement(start[i]);
            world.tips.removeAllElements();
            world.selectedUnit = null;
            world.healTarget = null;
            world.teamCounts[0] = teamZero;
        }
        Unit.hardMode = false;
        Unit.leader = null;
        // 5000 is the baseline that ItemsTest's gold checks subtract.
        Unit.gold = 5000;
        World.bonuses = 0;
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms and fails the test after 5 seconds.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("waited in vain for " + what);
            Thread.sleep(5);
        }
    }

    // A unit on the stage with 20 health and its weapon equipped
    static Unit unit(int type, int team, int x, int y, int weapon) {
        Unit unit = Unit.create((byte) type, (byte) team, x, y);
        unit.maxHealth = 20;
        unit.equippedItem = (byte) weapon;
        Unit.initStats(unit);
        return unit;
    }

    // What the screen shows now
    static Image screen() {
        Image image = Image.createImage(world.screenWidth, world.screenHeight);
        // Calls paint directly on an offscreen image, so the result does not wait for a repaint.
        world.paint(image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte so that results compare as plain RGB.
        return rgb[0] & 0xFFFFFF;
    }
}
