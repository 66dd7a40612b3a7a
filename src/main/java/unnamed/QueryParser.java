/*
 * Splits server lines into parameters and reads stored image bytes from record stores; both return
 * null when nothing is found.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Reads the server's lines, WORD_OR_CODE?k=v&k=v, and images kept in record stores.
 */
public class QueryParser {

    /**
     * The value of key in "...?k=v&k=v" (or in a bare "k=v&..."), null when absent.
     */
    public static String getParam(String line, String key) {
        // With no '?', start is 0 and the whole line is read as pairs.
        int start = line.indexOf('?') + 1;
        while (start <= line.length()) {
            int end = line.indexOf('&', start);
            if (end == -1) {
                end = line.length();
            }
            int eq = line.indexOf('=', start);
            // The '=' must fall inside the current pair; in "a?x=1&y=2", key y returns "2". A pair
            // without '=' is skipped, and the first matching key wins.
            if (eq != -1 && eq < end && line.substring(start, eq).equals(key)) {
                return line.substring(eq + 1, end);
            }
            start = end + 1;
        }
        return null;
    }

    /**
     * The bytes of image id kept in the record store named id, null when there is none.
     */
    public static byte[] readBytes(String id) {
        try {
            RecordStore store = RecordStore.openRecordStore(id, false);
            try {
                return store.getRecord(1);
            } finally {
                // The store is closed even when reading record 1 fails.
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
