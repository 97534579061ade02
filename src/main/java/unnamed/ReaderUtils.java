/*
 * Reads every line of a reader, then closes it.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

public final class ReaderUtils {

    public static ArrayList<String> readLines(BufferedReader reader) throws IOException {
        ArrayList<String> lines = new ArrayList<>();
        // Try-with-resources on the existing reader closes it both at the end and when readLine
        // throws. The IOException still propagates, and lines gathered so far are lost.
        try (reader) {
            // readLine strips the line terminators; an empty reader gives an empty list.
            for (String line; (line = reader.readLine()) != null; ) {
                lines.add(line);
            }
        }
        return lines;
    }
}
