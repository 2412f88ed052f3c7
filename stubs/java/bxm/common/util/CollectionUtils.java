/*
 * Stand-in for the framework class bxm.common.util.CollectionUtils: only the members this project calls.
 */
package bxm.common.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
