/*
 * Container-managed entity bean whose abstract id and text accessors are implemented by the
 * container; only ejbCreate does work, every other callback is empty.
 */
package solberel.persistence;

import javax.ejb.EntityBean;
import javax.ejb.EntityContext;

/** CMP 2.0 entity bean of the object store test. */
public abstract class NoteBean implements EntityBean {
    public abstract Integer getId();

    public abstract void setId(Integer id);

    public abstract String getText();

    public abstract void setText(String text);

    /**
     * Sets both persistent fields and returns null, as CMP create methods do; the key comes from
     * the id field.
     */
    public Integer ejbCreate(Integer id, String text) {
        setId(id);
        setText(text);
        return null;
    }

    public void ejbPostCreate(Integer id, String text) {
    }

    public void setEntityContext(EntityContext context) {
    }

    public void unsetEntityContext() {
    }

    public void ejbActivate() {
    }

    public void ejbPassivate() {
    }

    public void ejbLoad() {
    }

    public void ejbStore() {
    }

    public void ejbRemove() {
    }
}
