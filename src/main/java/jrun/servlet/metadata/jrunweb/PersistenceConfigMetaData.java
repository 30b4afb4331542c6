/*
 * Holds session persistence settings: an active flag, a type and class name, a synchronized flag,
 * swap settings, a cap on resident sessions and a list of init parameters. The scalar fields are
 * wrappers that start null, so an unset option can be told apart from false or zero. Init
 * parameters can be given all at once with setInitParams or added one by one with addInitParam.
 * Both methods act on the same list field, so they can be mixed.
 */
package jrun.servlet.metadata.jrunweb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

public class PersistenceConfigMetaData extends XMLMetaData
{

    public PersistenceConfigMetaData()
    {
    }

    public Boolean getActive()
    {
        return active;
    }

    public void setActive(Boolean active)
    {
        this.active = active;
    }

    public String getPersistenceType()
    {
        return persistenceType;
    }

    public void setPersistenceType(String persistenceType)
    {
        this.persistenceType = persistenceType;
    }

    public String getPersistenceClass()
    {
        return persistenceClass;
    }

    public void setPersistenceClass(String persistenceClass)
    {
        this.persistenceClass = persistenceClass;
    }

    public Boolean getPersistenceSynchronized()
    {
        return persistenceSynchronized;
    }

    public void setPersistenceSynchronized(Boolean persistenceSynchronized)
    {
        this.persistenceSynchronized = persistenceSynchronized;
    }

    public Boolean getSessionSwapping()
    {
        return sessionSwapping;
    }

    public void setSessionSwapping(Boolean sessionSwapping)
    {
        this.sessionSwapping = sessionSwapping;
    }

    /**
     * A Long, so the interval stays null when unset; the unit is not fixed by this class.
     */
    public Long getSessionSwapInterval()
    {
        return sessionSwapInterval;
    }

    public void setSessionSwapInterval(Long sessionSwapInterval)
    {
        this.sessionSwapInterval = sessionSwapInterval;
    }

    public Integer getSessionMaxResident()
    {
        return sessionMaxResident;
    }

    public void setSessionMaxResident(Integer sessionMaxResident)
    {
        this.sessionMaxResident = sessionMaxResident;
    }

    /**
     * The list starts null and is created here on the first add if setInitParams has not
     * supplied one.
     */
    public void addInitParam(InitParamMetaData initData)
    {
        if (initParamMetaData == null)
            initParamMetaData = new ArrayList();
        initParamMetaData.add(initData);
    }

    /**
     * Returns null, not an empty iterator, when no list has been set or added. Callers must check
     * for null before iterating.
     */
    public Iterator getInitParams()
    {
        return (initParamMetaData == null) ? null : initParamMetaData.iterator();
    }

    /**
     * The caller's list is kept by reference, so later addInitParam calls append to that same
     * list. Passing null makes the next add start a fresh ArrayList.
     */
    public void setInitParams(List initParam)
    {
        initParamMetaData = initParam;
    }


    private Boolean active;

    private String persistenceType;

    private String persistenceClass;

    private Boolean persistenceSynchronized;

    private Boolean sessionSwapping;

    private Long sessionSwapInterval;

    private Integer sessionMaxResident;

    private List initParamMetaData;
}
