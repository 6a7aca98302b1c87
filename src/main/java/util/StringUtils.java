/*
 * Treats null and a zero-length string alike as empty; whitespace counts as content.
 */
package util;

public class StringUtils {
    public static boolean isEmpty(String string) {
        return string == null || string.isEmpty();
    }
}
