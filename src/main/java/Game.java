/*
 * Builds the game on its first start, then runs it. The world canvas is created and stage 1 is
 * loaded. A hero is created and set up, three random enemies are placed, and the world is shown.
 * Every start, including a resume, then starts the world's loop thread, and pause and destroy stop
 * it. The world lives in the static Unit.world, so it survives a pause.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Game extends MIDlet {
    protected void startApp() {
        if (Unit.world == null) {
            try {
                Unit.world = new World();
            } catch (IOException e) {
                // startApp cannot declare IOException, so an image that fails to load ends the
                // start with an unchecked exception.
                throw new RuntimeException(e.toString());
            }
            Unit.world.loadStage(1);

            Unit hero = Unit.create((byte) 0, (byte) 0, 1, 5);
            hero.level = 1;
            hero.power = 5;
            hero.accuracy = 5;
            hero.evasion = 4;
            hero.armor = 4;
            hero.speed = 5;
            hero.morale = 3;
            hero.maxHealth = 20;
            hero.rank = 4;
            hero.equippedItem = 1;
            Unit.initStats(hero);

            for (int i = 0; i < 3; i++) {
                Unit enemy = Unit.spawnRandom(hero);
                Unit.world.units.addElement(enemy);
                // Enemies alternate between columns 4 and 5 two rows apart: i = 0, 1, 2 gives (4,
                // 1), (5, 3), (4, 5).
                enemy.setPosition(4 + i % 2, 1 + i * 2);
            }
            Display.getDisplay(this).setCurrent(Unit.world);
        }
        Unit.world.start();
    }

    protected void pauseApp() {
        Unit.world.stop();
    }

    protected void destroyApp(boolean unconditional) {
        Unit.world.stop();
    }
}
