/*
 * Stand-in for the framework interface bxm.Configurable: only the members this project calls.
 */
package bxm;

import bxm.common.instance.config.BxmApplication;

public interface Configurable {

    /** The class that the application descriptor binds to. */
    Class<?> APPLICATION_JAXB_CONTEXT_CLASS = BxmApplication.class;
}
