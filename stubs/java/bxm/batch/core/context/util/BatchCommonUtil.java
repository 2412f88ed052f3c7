/*
 * Stand-in for the framework class bxm.batch.core.context.util.BatchCommonUtil: only the members
 * this project calls.
 */
package bxm.batch.core.context.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class BatchCommonUtil {

    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "unknownhost";
        }
    }
}
