/*
 * Pool subclass whose create method builds new JRunPageContext objects, keeping the given factory.
 */
package jrun.jsp.runtime;

import solberel.util.Pool;

class ServletPageContextPool extends Pool {

    private final JRunJspFactory factory;

    ServletPageContextPool(JRunJspFactory factory) {
        this.factory = factory;
    }

    /**
     * Each call allocates a new instance.
     */
    public Object create() {
        return new JRunPageContext();
    }

}
