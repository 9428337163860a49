/*
 * Parses a bank text table into a map from numeric id to text when built. readArray then turns one
 * entry at a time into an array of codes, decoding the two escapes, and into glyphs when a font
 * was given. Lines with no space, a leading space or a non-numeric id are skipped.
 */
import java.util.Hashtable;

/**
 * A text table of the bank: each line of the record is "id text". The text is kept as character
 * codes; "\n" stands for a line break (10) and "\0" for a 0 code. With a font, readArray returns
 * that font's glyph indices, otherwise the raw codes.
 */
public final class DataLoader {
    public Hashtable texts;
    public BitmapFont font;

    public DataLoader(ImageBank bank, int tableId, BitmapFont font) {
        this.font = font;
        this.texts = new Hashtable();
        String[] lines = bank.readLines(tableId);
        for (int i = 0; i < lines.length; i++) {
            int space = lines[i].indexOf(' ');
            if (space > 0) {
                try {
                    // Only the first space splits the line; the text keeps any later spaces. A
                    // later line with the same id replaces the earlier one.
                    this.texts.put(new Integer(Integer.parseInt(lines[i].substring(0, space))),
                            lines[i].substring(space + 1));
                } catch (NumberFormatException e) {
                }
            }
        }
    }

    /** Record id as a fresh array (callers may write into it); empty when the id is missing. */
    public final int[] readArray(int id) {
        String text = (String) this.texts.get(new Integer(id));
        if (text == null) {
            text = "";
        }
        int[] codes = new int[text.length()];
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A backslash before any other character yields that character, so a doubled backslash
            // gives one. A lone backslash at the end stays as it is.
            if (c == '\\' && i + 1 < text.length()) {
                i++;
                c = text.charAt(i);
                if (c == 'n') {
                    c = 10;
                } else if (c == '0') {
                    c = 0;
                }
            }
            codes[n++] = c;
        }
        // codes was sized for the undecoded text, and each escape shortens the result by one, so
        // it is copied to the exact length n.
        int[] raw = new int[n];
        System.arraycopy(codes, 0, raw, 0, n);
        if (this.font != null) {
            return this.font.toGlyphs(raw);
        }
        return raw;
    }

    public final void release() {
        this.texts = null;
        this.font = null;
    }
}
