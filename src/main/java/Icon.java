import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Icon {
    // A width x height part of the image, starting at column x of its top row
    public Image image;
    public int x;
    public int width;
    public int height;

    public Icon(Image image, int x, int width, int height) {
        this.image = image;
        this.x = x;
        this.width = width;
        this.height = height;
    }

    public final void draw(Graphics g, int x, int y) {
        g.drawRegion(image, this.x, 0, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
