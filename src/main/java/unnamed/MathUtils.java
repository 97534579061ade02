/*
 * Rounding to int, the whitespace test, and the permission check.
 */
package unnamed;

import android.content.Context;
import android.os.Process;

public final class MathUtils {

    /**
     * Math.round rounds halves upward: 2.5f gives 3, and -2.5f gives -2.
     */
    public static int roundToInt(float value) {
        return Math.round(value);
    }

    public static int roundToInt(double value) {
        return (int) Math.round(value);
    }

    /**
     * A char counts if either test accepts it, so tabs, newlines and Unicode space separators such
     * as the no-break space all qualify.
     */
    public static boolean isWhitespace(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    /**
     * Checks for this process's own pid and uid, returning PackageManager.PERMISSION_GRANTED or
     * PERMISSION_DENIED.
     */
    public static int checkPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
