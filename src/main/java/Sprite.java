/*
 * Draws one frame at a time from a horizontal strip, at a pixel position plus an offset. nextFrame
 * steps through the frames and wraps, and paint copies the current frame's column. With a null
 * graphic both do nothing, which is how World's empty placeholder sprite draws nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    // A strip of frames, each width x height, laid side by side
    public Image graphic;
    public int width;
    public int height;
    public byte frame;

    public short posX;
    public short posY;

    public Sprite(Image graphic, int width, int height) {
        this.graphic = graphic;
        this.width = width;
        this.height = height;
    }

    public Sprite(Sprite template) {
        this(template.graphic, template.width, template.height);
    }

    public void setLocation(int x, int y) {
        posX = (short) x;
        posY = (short) y;
    }

    public final void nextFrame() {
        if (graphic == null) return;
        frame++;
        // Wraps once the next frame would run past the strip's right edge, so a 72-wide strip of
        // 24-wide frames cycles 0, 1, 2, 0.
        if ((frame + 1) * width > graphic.getWidth()) frame = 0;
    }

    public void paint(Graphics g, int offsetX, int offsetY) {
        if (graphic == null) return;
        g.drawRegion(graphic, frame * width, 0, width, height, 0, posX + offsetX, posY + offsetY, Graphics.TOP | Graphics.LEFT);
    }
}
