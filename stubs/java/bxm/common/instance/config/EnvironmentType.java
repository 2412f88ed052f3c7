/*
 * Stand-in for the framework's environment section of the instance config (the type that
 * BxmInstance.getEnvironment() returns), bound by JAXB; only the members this project calls.
 */
package bxm.common.instance.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class EnvironmentType {

    /** One "key=value" system property a line. */
    @XmlElement(name = "system-properties")
    private String systemProperties;

    @XmlElement(name = "datasource")
    private DatasourceType datasource;

    @XmlElement(name = "loader")
    private LoaderType loader;

    public String getSystemProperties() {
        return systemProperties;
    }

    public DatasourceType getDatasource() {
        return datasource;
    }

    public LoaderType getLoader() {
        return loader;
    }
}
