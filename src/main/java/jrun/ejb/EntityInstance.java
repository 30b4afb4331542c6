/*
 * Tracks one entity bean instance, its cached and dirty flags, and a snapshot ("image") of its
 * persistent field values. updateImage copies the bean's current field values into the snapshot,
 * and hasImageChanged compares them against it. At transaction end, beforeCompletion stores the
 * instance and, for container-managed persistence, takes a fresh snapshot.
 */
package jrun.ejb;

import java.lang.reflect.Field;

import javax.ejb.EJBException;

import jrun.ejb.metadata.EntityMetaData;
import jrun.ejb.operations.EntityOperations;
import jrun.ejb.persistence.EntityPersistenceManager;

import solberel.persistence.FieldManager;
import solberel.util.RB;

public class EntityInstance extends Instance   
{
  private boolean isCached = false;
  private boolean isDirty = false;
  /**
   * fields and values are parallel arrays: values[i] is the last recorded value of fields[i].
   */
  private Field[] fields;
  private Object[] values;

  public EntityInstance(Class beanClass)
  {    
    setOperations(new EntityOperations());
    this.fields = FieldManager.getPersistentFields(beanClass, null);
    // Sizing values from fields keeps the two arrays the same length, which both loops rely on.
    this.values = new Object[fields.length];
  }

  public void clear()
  {
    super.clear();

    for (int i = 0; i < values.length; i++)
    {
      values[i] = null;
    }
  }

  public boolean hasImageChanged() 
  {
    for (int i = 0; i < values.length; i++) 
    {
      Object oldValue = values[i];

      try 
      {
        Object newValue = fields[i].get(getEnterpriseBean());

        // A field counts as unchanged when old and new are the same reference or equals says so.
        // Two distinct "A" strings are unchanged, while null replaced by a value is a change.
        if ((oldValue != newValue) && (oldValue == null || !oldValue.equals(newValue))) 
        {
          return true;
        }
      } 
      catch (Exception exception) 
      {
        // A field that cannot be read is logged and counts as unchanged, and the loop goes on to
        // the next field.
        EJBContainer ejbContainer = instanceContext.getEJBContainer();
        String message = RB.getString(this, "EntityInstance.ImageComparisonFailed"
          , ejbContainer.getEJBMetaData().getEJBName());

        ejbContainer.getLogger().logError(message, exception);
      }
    }

    return false;
  }

  public boolean isCached()
  {
    return isCached;
  }

  public boolean isDirty()
  {
    return isDirty;
  }

  public void setCached(boolean isCached)
  {
    this.isCached = isCached;
  }

  public void setDirty(boolean isDirty)
  {
    this.isDirty = isDirty;
  }

  public void updateImage() 
  {
    for (int i = 0; i < values.length; i++) 
    {
      try 
      {
        // A read failure leaves the old snapshot value in place for that field.
        values[i] = fields[i].get(getEnterpriseBean());          
      } 
      catch (Exception exception) 
      {
        EJBContainer ejbContainer = instanceContext.getEJBContainer();           
        String message = RB.getString(this, "EntityInstance.ImageUpdateFailed"
          , ejbContainer.getEJBMetaData().getEJBName());

        ejbContainer.getLogger().logError(message, exception);
      }
    }
  }

	public void beforeCompletion()
    throws EJBException
	{
		Thread.currentThread().getContextClassLoader();
		EntityContainer entityContainer = (EntityContainer) getInstanceContext().getEJBContainer();		

    // The instance is stored only when it is in use and has a transaction id.
    if (isInUse())
    {
      EntityMetaData entityMetaData = (EntityMetaData) entityContainer.getEJBMetaData();
      
      if (getXid() != null)
      {
        EntityPersistenceManager entityPersistenceManager = entityContainer.getEntityPersistenceManager();
        entityPersistenceManager.store(this);  
                      
        // Bean-managed beans keep their own state, so only container-managed beans get a new
        // snapshot and a cleared dirty flag.
        if (!entityMetaData.isBeanManaged()) 
        {
          updateImage();
          setDirty(false);
        }
                        
        String commitOption = entityMetaData.getCommitOption();
        
        // Commit option C: release the instance's context once the transaction ends
        if ("C".equalsIgnoreCase(commitOption)) 
        {
          entityContainer.unsetContext(this);
        }              
      }
    }
	}

	/**
	 * Does nothing, since storing and releasing happen in beforeCompletion.
	 */
	public void afterCompletion(int status)
	{
	}
}
