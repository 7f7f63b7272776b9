import java.util.Vector;

/**
 * Static helpers: string splitting and trimming, int values kept as strings in String[] rows,
 * sleeping and memory release.
 */
public final class Util {

    /**
     * Set while a long local job (the phone-book import) runs.
     */
    static boolean busy = false;

    /**
     * Splits at every separator; empty parts are kept, so "a||b" gives three parts and "" one.
     */
    public static String[] split(String s, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(separator, start)) >= 0) {
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * The int kept as text in row[index]; an empty or non-numeric entry reads as 0.
     */
    public static int intField(String[] row, int index) {
        try {
            return Integer.parseInt(row[index].trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void setInt(String[] row, int index, int value) {
        row[index] = String.valueOf(value);
    }

    /**
     * intField of column col in the String[] at position row of rows.
     */
    public static int intFieldAt(Vector rows, int row, int col) {
        return intField((String[]) rows.elementAt(row), col);
    }

    /**
     * The first max characters; a null text reads as empty.
     */
    public static String truncate(String s, int max) {
        if (s == null) {
            return "";
        }
        return s.length() <= max ? s : s.substring(0, max);
    }

    /**
     * A subject or PIN as it is stored and sent: one line, without surrounding blanks.
     */
    public static String encode(String s) {
        return s.replace('\r', ' ').replace('\n', ' ').trim();
    }

    /**
     * Text for display: null reads as empty, surrounding blanks are dropped.
     */
    public static String normalizeText(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * An account field for display; an unset one shows as empty.
     */
    public static String formatField(String s) {
        return s == null ? "" : s;
    }

    /**
     * A password as it is shown: one '*' per character.
     */
    public static String mask(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            sb.append('*');
        }
        return sb.toString();
    }

    public static void setBusy(boolean value) {
        busy = value;
    }

    /**
     * Frees memory; with force the collector runs at once.
     */
    public static void gc(boolean force) {
        if (force) {
            System.gc();
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
