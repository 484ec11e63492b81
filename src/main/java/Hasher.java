/**
 * Checksum of a text as a short string of decimal digits, appended to the score SMS.
 */
public final class Hasher {
    public static String hash(String text) {
        int sum = 0;
        for (int i = 0; i < text.length(); i++) {
            // The remainder keeps sum within 0..9999, so the hash has at most four digits. Empty
            // text gives "0".
            sum = (sum * 31 + text.charAt(i)) % 10000;
        }
        return "" + sum;
    }
}
