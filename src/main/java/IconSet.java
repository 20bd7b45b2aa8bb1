import javax.microedition.lcdui.Image;

public final class IconSet {
    public Icon[] icons;

    // Square icons as tall as the strip, side by side
    public IconSet(Image strip) {
        int size = strip.getHeight();
        icons = new Icon[strip.getWidth() / size];
        for (int i = 0; i < icons.length; i++) {
            icons[i] = new Icon(strip, i * size, size, size);
        }
    }
}
