/*
 * Stand-in for the framework enum bxm.common.instance.config.ApplicationType: BATCH, which this
 * project looks for, and ONLINE, the other kind of application that the descriptor may name.
 */
package bxm.common.instance.config;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum ApplicationType {
    BATCH,
    ONLINE
}
