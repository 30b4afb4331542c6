package jrun.ejb.beans;

import javax.ejb.EntityBean;
import javax.ejb.EntityContext;

/** Test bean: the callbacks of an entity bean that has nothing to do in them. */
public abstract class EntityAdapter implements EntityBean {
    /**
     * Discards the context; a subclass that needs it must override this.
     */
    public void setEntityContext(EntityContext context) {}
    public void unsetEntityContext() {}
    public void ejbActivate() {}
    public void ejbPassivate() {}
    public void ejbLoad() {}
    public void ejbStore() {}
    public void ejbRemove() {}
}
