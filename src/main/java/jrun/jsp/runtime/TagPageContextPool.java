/*
 * Pool subclass whose create method builds new JSTPageContext objects, keeping the given factory.
 */
package jrun.jsp.runtime;

import solberel.util.Pool;

class TagPageContextPool extends Pool {

    private final JRunJspFactory factory;

    TagPageContextPool(JRunJspFactory factory) {
        this.factory = factory;
    }

    /**
     * Each call allocates a new instance.
     */
    public Object create() {
        return new JSTPageContext();
    }

}
