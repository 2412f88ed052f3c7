/*
 * Stand-in for the framework class bxm.common.util.SystemUtils: only the members this project calls.
 */
package bxm.common.util;

import java.util.UUID;

public class SystemUtils {

    public static String generateGUID() {
        return UUID.randomUUID().toString();
    }
}
