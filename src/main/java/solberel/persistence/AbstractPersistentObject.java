/*
 * Holds one persisted object in a field that subclasses can read and replace directly.
 */
package solberel.persistence;

public abstract class AbstractPersistentObject implements PersistentObject {

    /* Object being persisted */
    protected Object instance = null;

    public Object getObject() {
        return instance;
    }

    public void setObject(Object o) {
        this.instance = o;
    }
}
