/*
 * Collection helpers: join to a string and copy to a list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CollectionUtils {

    /** Joins the items with separator, each through transform when given (mask: unused defaults). */
    public static String joinToString(Iterable items, String separator, ValueFunction transform, int mask) {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (Object item : items) {
            if (count++ > 0) sb.append(separator);
            sb.append(transform != null ? transform.invoke(item) : item);
        }
        return sb.toString();
    }

    public static List toList(Collection items) {
        return new ArrayList(items);
    }
}
