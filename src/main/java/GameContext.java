import java.io.DataInputStream;
import java.io.IOException;

// GameContext — a table of strings read from one record of the 'r' bank
// (item names, hero names, skill names, dialogue lines, menu labels, ...).
// Entry i is returned by get(i); getText/getName/getLine/getLabel are the
// same accessor under the names the callers use.
//
// wrapText() splits a dialogue text into lines for GameView's text drawer.
// ---------------------------------------------------------------------------
public final class GameContext {

    public int size;                        // number of entries
    private String[] entries;

    /**
     * Read one string table; consumes exactly its record.
     *
     *   u16 count
     *   count x readUTF()   (u16 byte length, modified UTF-8 bytes)
     */
    public GameContext(DataInputStream in) throws IOException {
        size = in.readUnsignedShort();
        entries = new String[size];
        for (int i = 0; i < size; i++) {
            entries[i] = in.readUTF();
        }
    }

    public final String get(int i) {
        return entries[i];
    }

    public final String getText(int i) {
        return get(i);
    }

    public final String getName(int i) {
        return get(i);
    }

    public final String getLine(int i) {
        return get(i);
    }

    public final String getLabel(int i) {
        return get(i);
    }

    /**
     * Break text into lines no wider than width pixels in Device.font.
     * Result: [0] = line count, [k+1] = chars of line k; the lines cover the
     * whole text in order. 'A'-'D' are colour marks (GameView's drawer
     * toggles the colour instead of drawing them): counted in their line,
     * no width. lines is the expected count; longer texts get more lines.
     */
    public static byte[] wrapText(String text, int width, int lines) {
        byte[] result = new byte[lines + 1];
        int count = 0;
        int start = 0;
        int lineWidth = 0;
        int length = text.length();
        for (int i = 0; i <= length; i++) {
            int charWidth = 0;
            if (i < length) {
                char ch = text.charAt(i);
                if (ch < 'A' || ch > 'D') {
                    charWidth = Device.font.charWidth(ch);
                }
                if (lineWidth + charWidth <= width || i == start) {
                    lineWidth += charWidth;
                    continue;
                }
            } else if (i == start) {
                break;
            }
            // line [start, i) is complete
            if (count + 2 > result.length) {
                byte[] grown = new byte[result.length + lines + 1];
                System.arraycopy(result, 0, grown, 0, result.length);
                result = grown;
            }
            count++;
            result[count] = (byte) (i - start);
            start = i;
            lineWidth = charWidth;
        }
        result[0] = (byte) count;
        return result;
    }
}
