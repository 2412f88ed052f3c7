/*
 * Stand-in for the framework class bxm.common.instance.config.BxmApplication: the application
 * descriptor META-INF/bxm-application.xml, bound by JAXB and checked against
 * bxm-application-1.0.xsd; only the members this project calls.
 */
package bxm.common.instance.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "bxm-application")
@XmlAccessorType(XmlAccessType.FIELD)
public class BxmApplication {

    @XmlElement(name = "type")
    private ApplicationType type;

    public ApplicationType getType() {
        return type;
    }
}
