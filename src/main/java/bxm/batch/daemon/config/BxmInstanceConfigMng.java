/*
 * Lazily loads the batch instance configuration from the URL in the config-location system
 * property, falling back to a classpath location when that property is blank. The result is cached
 * for the rest of the process. setSystemProperties copies key=value lines from that configuration
 * into JVM system properties. existConfig checks whether the same location maps to an existing
 * file.
 */
package bxm.batch.daemon.config;

import bxm.common.instance.config.BxmInstance;
import bxm.common.util.StringUtils;
import bxm.container.ApplicationContainerLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BxmInstanceConfigMng {


    /** logger */
    private static final Logger logger = LoggerFactory.getLogger(BxmInstanceConfigMng.class);

    /**
     * Set once by getBxmInstance and then reused; a failed load leaves it null, so the next call
     * tries again.
     */
    private static BxmInstance bxmInstance = null;

    private static final String CONFIG_LOCATION = "config-location";

    public static BxmInstance getBxmInstance() {

        // The check and the load are both inside the lock, so concurrent first callers load the
        // configuration once.
        synchronized (BxmInstanceConfigMng.class) {
            if (bxmInstance == null) {
                try {
                    String configLoc = System.getProperty(CONFIG_LOCATION);
                    if (!StringUtils.hasText(configLoc)) {
                        configLoc = "classpath:config/bxm-batch.xml";
                    }

                    URL configLocation = new URL(configLoc);
                    bxmInstance = ApplicationContainerLoader.createConfigurationBindingObject(configLocation);
                }
                catch (Throwable th) {
                    // Any failure, including a malformed location URL, is rethrown unchecked with
                    // its cause.
                    throw new RuntimeException(th.getMessage(), th);
                }
            }
        }
        return bxmInstance;
    }

    public static void setSystemProperties() {
        String sysProps = BxmInstanceConfigMng.getBxmInstance().getEnvironment().getSystemProperties();
        // Entries are separated by the platform line separator, so the configured text must use
        // the same line endings as the running system.
        String[] systemProps = StringUtils.tokenizeToStringArray(sysProps, System.getProperty("line.separator"));

        for (String sysProp : systemProps) {
            String[] keyValue = StringUtils.split(sysProp, "=");
            // Lines whose split is null or does not give exactly two parts are skipped without a
            // warning.
            if (keyValue != null && keyValue.length == 2) {
                System.setProperty(keyValue[0], keyValue[1]);
            }
        }
    }

    public static boolean existConfig() {
        boolean isExist = false;
        try {
            String configLoc = System.getProperty(CONFIG_LOCATION);
            if (!StringUtils.hasText(configLoc)) {
                configLoc = "classpath:config/bxm-batch.xml";
            }

            URL configLocation = new URL(configLoc);
            // Only the URL's file part is checked on disk; a malformed URL counts as missing.
            File file = new File(configLocation.getFile());
            if (file.exists()) {
                isExist = true;
            }
        }
        catch (MalformedURLException e) {
            logger.debug(e.getMessage());
            isExist = false;
        }
        return isExist;
    }
}
