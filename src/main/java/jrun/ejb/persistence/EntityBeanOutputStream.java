/*
 * Serializes entity bean state with EJB references swapped for handles: an EJBObject is written as
 * its Handle and an EJBHome as its HomeHandle.
 */
package jrun.ejb.persistence;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;

/**
 *
 * Specialized OutputStream for entity beans.
 * <p>
 * It handles serialization of EJBObjects and EJBHomes.
 *
 */
public class EntityBeanOutputStream extends ObjectOutputStream
{
    public EntityBeanOutputStream (OutputStream stream) throws IOException
    {
        super (stream);
        // Without this call the stream never invokes replaceObject.
        enableReplaceObject (true);
    }

    public Object replaceObject (Object object) throws IOException
    {
        Object replaceObject = object;

        // Any other object is written unchanged.
        if(object instanceof EJBObject) {
            replaceObject = ((EJBObject)object).getHandle();
        }
        else if(object instanceof EJBHome) {
            replaceObject = ((EJBHome)object).getHomeHandle();
        }

        return replaceObject;
    }
}
