/*
 * String helpers: trim, blank test, search, and the parts after a delimiter.
 */
package unnamed;

public final class StringUtils {

    /** Index of the first c in s, or -1 (mask: unused defaults). */
    public static int indexOf(String s, char c, int mask) {
        return s.indexOf(c);
    }

    /** s without leading and trailing whitespace. */
    public static CharSequence trim(String s) {
        int start = 0;
        int end = s.length();
        while (start < end && MathUtils.isWhitespace(s.charAt(start))) start++;
        while (end > start && MathUtils.isWhitespace(s.charAt(end - 1))) end--;
        return s.subSequence(start, end);
    }

    /** True when s is empty or only whitespace. */
    public static boolean isBlank(String s) {
        return trim(s).length() == 0;
    }

    public static boolean contains(String s, String other, boolean ignoreCase) {
        for (int i = 0; i + other.length() <= s.length(); i++) {
            if (s.regionMatches(ignoreCase, i, other, 0, other.length())) return true;
        }
        return false;
    }

    /** The MIME subtype: what follows the first '/', or s itself without one. */
    public static String mimeSubtype(String s) {
        int i = s.indexOf('/');
        return i < 0 ? s : s.substring(i + 1);
    }

    /** What follows the last delimiter, or missing without one. */
    public static String substringAfterLast(String s, char delimiter, String missing) {
        int i = s.lastIndexOf(delimiter);
        return i < 0 ? missing : s.substring(i + 1);
    }

    /** s without the trailing run of c. */
    public static String trimEnd(String s, char c) {
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == c) end--;
        return s.substring(0, end);
    }
}
