/*
 * Stand-in for the framework class bxm.container.ApplicationContainerLoader: binds the instance
 * config XML to BxmInstance with JAXB; only the members this project calls.
 */
package bxm.container;

import bxm.common.instance.config.BxmInstance;

import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public class ApplicationContainerLoader {

    public static BxmInstance createConfigurationBindingObject(URL configLocation) throws JAXBException {
        return (BxmInstance) JAXBContext.newInstance(BxmInstance.class).createUnmarshaller().unmarshal(configLocation);
    }
}
