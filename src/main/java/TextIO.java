/*
 * Loads a resource of key=value lines into a table and answers lookups with fallbacks: the key
 * itself for text, a given default for numbers. The constructor reads lines with the static
 * readLine; split is a separate static helper that cuts a string at a separator.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * key=value text resource, one pair per line.
 */
public class TextIO {
    private Hashtable values = new Hashtable();

    public TextIO(String path, boolean utf8) throws IOException {
        DataInputStream in = new DataInputStream(GameLib.openResource(path));
        String line;
        while ((line = TextIO.readLine(in, utf8)) != null) {
            int eq = line.indexOf('=');
            // eq > 0 skips lines with no '=' and lines whose key is empty. A later line with the
            // same key replaces the earlier one.
            if (eq > 0) {
                this.values.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        in.close();
    }

    /**
     * Returns the value, or the key itself when there is none.
     */
    public String getString(String key) {
        String value = (String) this.values.get(key);
        return value == null ? key : value;
    }

    public String getText(String key) {
        return this.getString(key);
    }

    public int getInt(String key, int defaultValue) {
        try {
            // A missing key throws on the null cast value, and a non-number throws
            // NumberFormatException; both give defaultValue.
            return Integer.parseInt(((String) this.values.get(key)).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Next line without CR or LF, or null at the end of the stream.
     */
    public static String readLine(DataInputStream in, boolean utf8) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b = in.read();
        // End of stream before any byte gives null, while an empty line gives the empty string.
        if (b == -1) {
            return null;
        }
        while (b != -1 && b != '\n') {
            // Carriage returns are dropped, so CRLF endings read like LF.
            if (b != '\r') {
                bytes.write(b);
            }
            b = in.read();
        }
        // The bytes are decoded all at once, so a multi-byte UTF-8 character comes out whole;
        // without utf8 the platform's default encoding is used.
        return utf8 ? new String(bytes.toByteArray(), "UTF-8") : new String(bytes.toByteArray());
    }

    /**
     * The fields between separators.
     */
    public static String[] split(String text, char separator) {
        Vector fields = new Vector();
        int start = 0;
        int at;
        while ((at = text.indexOf(separator, start)) != -1) {
            fields.addElement(text.substring(start, at));
            start = at + 1;
        }
        // The text after the last separator is always a field: "a;" gives "a" and "", and text
        // with no separator gives one field.
        fields.addElement(text.substring(start));
        String[] result = new String[fields.size()];
        fields.copyInto(result);
        return result;
    }
}
