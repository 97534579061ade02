/*
 * A single-item list, and a number coerced into a range.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class MathUtilities {

    public static List listOf(Object item) {
        return Collections.singletonList(item);
    }

    public static double coerceIn(double value, double min, double max) {
        return value < min ? min : value > max ? max : value;
    }
}
