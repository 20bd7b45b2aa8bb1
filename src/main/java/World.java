/*
 * Holds the game state and draws it: the terrain map, the units, timed effects and message tips.
 * run wakes about every 50 ms and adds the elapsed real milliseconds to ticks. Each pass updates
 * every unit, moves or expires effects, expires tips and steps a pending heal, all while holding
 * the units lock. paint takes the same lock, so it never draws a half-updated pass. Expiry times
 * are ticks + ms, measured against the loop's running total. start and stop work by replacing the
 * loop field, which the thread checks on each pass.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class World extends Canvas implements Runnable {
    // Terrain kinds: 0 plain, 1 road, 2 mountain, 3 forest, 4 fort, 5 wall, 6 river, 7 grave
    public static final byte[] moveCost = {1, 1, 5, 2, 1, 100, 3, 1};
    public static final byte[] terrainDefense = {0, 0, 2, 1, 3, 0, 0, 1};
    public static final byte[] terrainAvoid = {0, 0, 30, 20, 20, 0, 10, 10};
    /**
     * Fill colour of each terrain kind's 24-pixel square in paint.
     */
    private static final int[] terrainColors = {
            0x70B040, 0xC8B070, 0x806040, 0x206020, 0x909090, 0x404040, 0x40A0E0, 0xB0B0D0
    };

    // Bit n is set while bonus n is on
    public static int bonuses;

    /**
     * Also the lock object shared by run, paint and the test harness.
     */
    public Vector units = new Vector();
    public byte[] teamCounts = new byte[3];
    public Unit[][] teamUnits = new Unit[3][128];
    public byte[] alliances = {0, 0, 2};    // by team: teams 0 and 1 are allied

    public byte[][] map;                     // terrain, indexed [y][x]
    public int mapWidth;
    public int mapHeight;
    /**
     * Same size as map; loadStage allocates it afresh for each stage.
     */
    public byte[][] moveMap;

    public long ticks;                       // milliseconds the loop has run
    public int turn;
    public int stage;
    public int flags;
    public Unit selectedUnit;
    public boolean spawnPending;

    // The loop raises healTarget's health a point at a time up to healTo
    public byte healTo;
    /**
     * Cleared by the loop once health reaches healTo, so null means no heal is running.
     */
    public Unit healTarget;

    public int screenWidth;
    public int screenHeight;

    public IconSet iconSet;
    public Vector tips = new Vector();
    public Vector effects = new Vector();    // {Sprite, long[] {dx, dy, ticks when it goes}}
    public Image smokeGraphic;

    // Row 1 for team 2, row 0 for the others; one per tier
    private Sprite[][] templates = new Sprite[2][10];
    /**
     * Each icon is the first 24 x 24 frame of its row's sheet, whatever the tier.
     */
    public Icon[][] teamSprites = new Icon[2][10];
    /**
     * Shared by every tier below zero; its null graphic makes paint and nextFrame do nothing.
     */
    private static final Sprite nothing = new Sprite(null, 24, 24);

    /**
     * Volatile so that the running thread sees stop's write of null and leaves its loop.
     */
    private volatile Thread loop;

    /**
     * Each team's sheet holds 24 x 24 frames; tier 8 uses 48 x 48 frames of the same sheet.
     */
    public World() throws IOException {
        // Read once, so the screen size stays fixed from construction.
        screenWidth = getWidth();
        screenHeight = getHeight();
        Image[] sheets = {Image.createImage("/player.png"), Image.createImage("/enemy.png")};
        for (int row = 0; row < 2; row++) {
            for (int tier = 0; tier < 10; tier++) {
                int size = (tier == 8) ? 48 : 24;
                templates[row][tier] = new Sprite(sheets[row], size, size);
                // Always column 0, so all tiers of a row show the same icon.
                teamSprites[row][tier] = new Icon(sheets[row], 0, 24, 24);
            }
        }
        smokeGraphic = Image.createImage("/smoke.png");
        iconSet = new IconSet(Image.createImage("/icons.png"));
    }

    /**
     * Reads /stageN.txt, a row of terrain digits a line.
     */
    public void loadStage(int n) {
        String[] rows = Text.lines("/stage" + n + ".txt");
        mapHeight = rows.length;
        // Width comes from the first row, so every row must have at least that many characters.
        mapWidth = rows[0].length();
        map = new byte[mapHeight][mapWidth];
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                // Each digit minus '0' gives the terrain kind: the row "0152" becomes 0, 1, 5, 2.
                map[y][x] = (byte) (rows[y].charAt(x) - '0');
            }
        }
        moveMap = new byte[mapHeight][mapWidth];
        stage = n;
    }

    public static boolean hasBonus(int n) {
        // CombatTest sets bonuses = 1 << 2, which makes hasBonus(2) true.
        return (bonuses & (1 << n)) != 0;
    }

    /**
     * Tier −1 (the placeholders of collectTargets) gets a sprite with nothing to draw.
     */
    public Sprite spriteFor(byte team, byte tier) {
        if (tier < 0) return nothing;
        // Team 2 uses row 1, and any other team uses row 0.
        return templates[(team == 2) ? 1 : 0][tier];
    }

    public Unit unitAt(int x, int y) {
        // Linear scan that returns the first unit on the tile, or null if none is there.
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            if (unit.tileX == x && unit.tileY == y) return unit;
        }
        return null;
    }

    public Unit unitBySlot(byte n) {
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            if (unit.kind == n) return unit;
        }
        return null;
    }

    public byte terrainAt(int x, int y) {
        // The map is indexed y first, with no bounds check.
        return map[y][x];
    }

    public Sprite addEffect(Image graphic, int x, int y, int dx, int dy, int frames, int ms) {
        // The frame width is the image width split evenly: a 96-wide image with 4 frames gives
        // 24-wide frames.
        Sprite effect = new Sprite(graphic, graphic.getWidth() / frames, graphic.getHeight());
        effect.setLocation(x, y);
        // dx and dy are pixels added on each loop pass; the third value is the tick at which the
        // effect is removed.
        effects.addElement(new Object[]{effect, new long[]{dx, dy, ticks + ms}});
        return effect;
    }

    /**
     * The tip's bottom edge is at y.
     */
    public Tip createTip(String title, String text, int y, int ms) {
        Tip tip = new Tip();
        tip.title = title;
        tip.text = text;
        tip.y = y;
        // Only builds the tip; the caller decides whether to add it to tips, as showMessage does.
        tip.until = ticks + ms;
        return tip;
    }

    public void showMessage(String title, String text, Unit unit, Icon icon, int textColor, int fillColor) {
        // Bottom-anchored at the screen edge for 1500 ms; a colour of -1 picks the default.
        Tip tip = createTip(title, text, screenHeight, 1500);
        tip.unit = unit;
        tip.icon = icon;
        tip.textColor = (textColor == -1) ? 0xFFFFFF : textColor;
        tip.fillColor = (fillColor == -1) ? 0x202060 : fillColor;
        tip.borderColor = 0xFFFFFF;
        tips.addElement(tip);
    }

    public void updateUnit(Unit unit, boolean repaint) {
        // Only the image changes; the frame size stays as the sprite was built.
        unit.graphic = spriteFor(unit.team, unit.tier).graphic;
        if (repaint) repaint();
    }

    public void drawIcon(Graphics g, int index, int x, int y, int maxX) {
        iconSet.icons[index].draw(g, x, y);
    }

    public static void drawHealthBar(Graphics g, Unit unit, int hp, int x, int y, int width) {
        g.setColor(0x800000);
        g.fillRect(x, y, width, 4);
        g.setColor(0x00C000);
        // Multiplying before dividing keeps precision: width 40, hp 15, maxHealth 20 gives 30
        // green pixels over the red. maxHealth must not be zero.
        g.fillRect(x, y, width * hp / unit.maxHealth, 4);
    }

    public void start() {
        // A new thread each time; an older thread sees loop changed and ends after its pass.
        loop = new Thread(this);
        loop.start();
    }

    public void stop() {
        // The thread is not interrupted; it finishes its current pass and sleep, then sees the
        // null and exits.
        loop = null;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (loop == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            synchronized (units) {
                // Advances by real elapsed time, so a slow pass still moves timers by the true
                // amount.
                ticks += now - last;
                for (int i = 0; i < units.size(); i++) {
                    ((Unit) units.elementAt(i)).update();
                }
                // Iterates backwards so that removing an element does not skip the next one.
                for (int i = effects.size() - 1; i >= 0; i--) {
                    Object[] effect = (Object[]) effects.elementAt(i);
                    Sprite sprite = (Sprite) effect[0];
                    long[] motion = (long[]) effect[1];
                    if (ticks >= motion[2]) effects.removeElementAt(i);
                    else sprite.setLocation(sprite.posX + (int) motion[0], sprite.posY + (int) motion[1]);
                }
                for (int i = tips.size() - 1; i >= 0; i--) {
                    if (ticks >= ((Tip) tips.elementAt(i)).until) tips.removeElementAt(i);
                }
                if (healTarget != null) {
                    // One point per pass, about 20 a second: healing from 15 to 25 takes ten
                    // passes.
                    if (healTarget.health < healTo) healTarget.health++;
                    else healTarget = null;
                }
            }
            last = now;
            // Requested outside the lock; paint takes the lock itself when it runs.
            repaint();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the loop for good.
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        synchronized (units) {
            g.setColor(0);
            // The screen is cleared to black, then drawn in layers: tiles, units, effects, the
            // info bar, then tips, each over the one before.
            g.fillRect(0, 0, screenWidth, screenHeight);
            for (int y = 0; y < mapHeight; y++) {
                for (int x = 0; x < mapWidth; x++) {
                    g.setColor(terrainColors[map[y][x]]);
                    g.fillRect(x * 24, y * 24, 24, 24);
                }
            }
            for (int i = 0; i < units.size(); i++) {
                ((Unit) units.elementAt(i)).paint(g, 0, 0);
            }
            for (int i = 0; i < effects.size(); i++) {
                ((Sprite) ((Object[]) effects.elementAt(i))[0]).paint(g, 0, 0);
            }
            if (selectedUnit != null) {
                g.setColor(0);
                g.fillRect(0, screenHeight - 22, screenWidth, 22);
                g.setColor(0xFFFFFF);
                // The selected unit's details fill a 22-pixel bar at the bottom.
                selectedUnit.paintInfo(g, 2, screenHeight - 20, screenWidth, selectedUnit.health, 60, true, true, true);
            }
            // Later tips stand above earlier ones
            int lift = 0;
            for (int i = 0; i < tips.size(); i++) {
                // Each tip's height is added to lift, so a second tip sits one tip-height above
                // the first.
                lift += paintTip(g, (Tip) tips.elementAt(i), lift);
            }
        }
    }

    // The title, or else the unit's name, over the text, beside the icon; returns its height
    private int paintTip(Graphics g, Tip tip, int lift) {
        Font font = Rand.fonts[0];
        // Two lines of text plus 4 pixels of padding.
        int height = font.getHeight() * 2 + 4;
        // With y = screenHeight and lift 0, the tip's bottom edge meets the screen's bottom.
        int top = tip.y - lift - height;
        g.setColor(tip.fillColor);
        g.fillRect(0, top, screenWidth, height);
        g.setColor(tip.borderColor);
        // Width and height minus one keep the border inside the filled box.
        g.drawRect(0, top, screenWidth - 1, height - 1);
        int x = 2;
        if (tip.icon != null) {
            tip.icon.draw(g, x, top + 2);
            x += tip.icon.width + 2;
        }
        String title = tip.title;
        // The unit's name serves as the title when none was given; with neither, only the text
        // line is drawn.
        if (title == null && tip.unit != null) title = tip.unit.displayName;
        g.setColor(tip.textColor);
        if (title != null) Rand.drawText(g, title, x, top + 2, 0, Graphics.TOP | Graphics.LEFT);
        Rand.drawText(g, tip.text, x, top + 2 + font.getHeight(), 0, Graphics.TOP | Graphics.LEFT);
        return height;
    }
}
