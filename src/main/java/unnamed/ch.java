/*
 * The UTF-8 charset (a second holder of it).
 */
package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class ch {
    public static final Charset a = StandardCharsets.UTF_8;
}
