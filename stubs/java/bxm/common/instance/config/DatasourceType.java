/*
 * Stand-in for the framework class bxm.common.instance.config.DatasourceType, bound by JAXB;
 * only the members this project calls.
 */
package bxm.common.instance.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class DatasourceType {

    @XmlElement(name = "jdbc-datasource")
    private JdbcDataSourceType jdbcDatasource;

    public JdbcDataSourceType getJdbcDatasource() {
        return jdbcDatasource;
    }

    public void setJdbcDatasource(JdbcDataSourceType jdbcDatasource) {
        this.jdbcDatasource = jdbcDatasource;
    }
}
