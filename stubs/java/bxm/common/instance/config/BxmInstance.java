/*
 * Stand-in for the framework class bxm.common.instance.config.BxmInstance: the root of the
 * instance config XML, bound by JAXB; only the members this project calls.
 */
package bxm.common.instance.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "bxm-instance")
@XmlAccessorType(XmlAccessType.FIELD)
public class BxmInstance {

    @XmlAttribute(name = "name")
    private String name;

    @XmlElement(name = "environment")
    private EnvironmentType environment;

    public String getName() {
        return name;
    }

    public EnvironmentType getEnvironment() {
        return environment;
    }
}
