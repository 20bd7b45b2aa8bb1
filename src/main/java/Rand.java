import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Rand {
    private static final Random random = new Random();

    public static final Font[] fonts = {            // by font number
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)
    };

    /**
     * Both ends are included, so between(1, 4) gives 1, 2, 3 or 4.
     */
    public static int between(int min, int max) {
        return min + nextInt(max - min + 1);
    }

    public static int nextInt(int n) {
        return random.nextInt(n);
    }

    public static int next() {
        return random.nextInt();
    }

    public static int textWidth(byte font, String s) {
        return fonts[font].stringWidth(s);
    }

    /**
     * drawString refuses VCENTER, so such text is moved up by half the font height and drawn from
     * its top.
     */
    public static void drawText(Graphics g, String s, int x, int y, int font, int anchor) {
        g.setFont(fonts[font]);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= fonts[font].getHeight() / 2;
            anchor = anchor - Graphics.VCENTER + Graphics.TOP;
        }
        g.drawString(s, x, y, anchor);
    }
}
