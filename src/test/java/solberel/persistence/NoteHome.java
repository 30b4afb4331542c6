/*
 * Home interface the servlet looks up as "Note": create stores a note under an id, and
 * findByPrimaryKey loads it by that id.
 */
package solberel.persistence;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;

public interface NoteHome extends EJBHome {
    public Note create(Integer id, String text) throws CreateException, RemoteException;

    public Note findByPrimaryKey(Integer id) throws FinderException, RemoteException;
}
