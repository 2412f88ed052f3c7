/*
 * Stand-in for the framework's loader section of the instance config (the type that
 * getEnvironment().getLoader() returns), bound by JAXB; only the members this project calls.
 */
package bxm.common.instance.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class LoaderType {

    @XmlElement(name = "application-home")
    private String applicationHome;

    public String getApplicationHome() {
        return applicationHome;
    }
}
