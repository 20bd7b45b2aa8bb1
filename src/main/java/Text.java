/*
 * Splits UTF-8 text resources into arrays of lines. get reads /text.txt on its first call and then
 * indexes the cached array.
 */
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public final class Text {
    private static String[] strings;

    /**
     * String n is line n + 1 of /text.txt.
     */
    public static String get(int n) {
        if (strings == null) strings = lines("/text.txt");
        return strings[n];
    }

    // The lines of a UTF-8 text resource
    public static String[] lines(String name) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        try {
            InputStreamReader in = new InputStreamReader(Text.class.getResourceAsStream(name), "UTF-8");
            // A '\n' ends a line and a '\r' is dropped, so LF and CRLF files give the same lines.
            for (int c; (c = in.read()) != -1; ) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            in.close();
        } catch (IOException e) {
            // The unchecked exception carries the resource name.
            throw new RuntimeException(name + ": " + e.getMessage());
        }
        // A last line with no newline still counts, but a file ending in a newline adds no empty
        // line, so "a\nb\n" gives two lines.
        if (line.length() > 0) lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
