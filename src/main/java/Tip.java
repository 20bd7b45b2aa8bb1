public final class Tip {
    public String title;
    public String text;
    public int y;            // bottom edge on the screen
    public long until;       // world.ticks when it goes

    public Icon icon;
    public Unit unit;
    public int textColor;
    public int fillColor;
    public int borderColor;
}
