/*
 * Stand-in for the framework class bxm.common.util.Assert: only the members this project calls.
 */
package bxm.common.util;

public class Assert {

    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }
}
