package unnamed;

import java.io.InputStream;
import java.util.Vector;

// Loads text assets from resources
public final class TextLoader {

    // Reads the named text file and splits it on '|'
    public final String[] loadLines(String name) {
        // The name is lowercased and looked up as /text/<name>.txt.
        String path = new StringBuffer().append("/text/").append(name.toLowerCase()).append(".txt").toString();
        InputStream stream = this.getClass().getResourceAsStream(path);
        StringBuffer buffer = new StringBuffer();

        int ch;
        try {
            while ((ch = stream.read()) != -1) {
                // Each byte becomes one char, so a multi-byte character turns into several chars.
                buffer.append((char)ch);
            }
        } catch (Exception e) {
            // A missing resource or a read failure returns null. The close in finally still runs,
            // and its errors are ignored.
            return null;
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }

        return split(buffer.toString(), "|");
    }

    // Splits text on each occurrence of sep
    private static String[] split(String text, String sep) {
        Vector parts = new Vector();

        int idx;
        // "a|b|" gives {"a","b",""}, and empty text gives one empty string.
        while ((idx = text.indexOf(sep)) >= 0) {
            parts.addElement(text.substring(0, idx));
            text = text.substring(idx + sep.length());
        }

        // Remaining tail (or entire text if sep never occurred)
        parts.addElement(text);

        String[] result = new String[parts.size()];
        if (parts.size() > 0) {
            parts.copyInto(result);
        }
        return result;
    }
}
