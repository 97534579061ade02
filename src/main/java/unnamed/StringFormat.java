/*
 * String building: append two parts to a builder, or concatenate three strings.
 */
package unnamed;

public final class StringFormat {

    public static String append(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }
}
