/*
 * Groups the entity, session and message-driven bean metadata of a descriptor and presents them as
 * one sequence: entities first, then sessions, then message-driven beans. Lookup by bean name and
 * init both walk that combined sequence.
 */
package jrun.ejb.metadata.jrun;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

public class EnterpriseBeansMetaData extends XMLMetaData {

  //
  // Private Members
  //

  private List entityMetaData = new ArrayList();

  private List sessionMetaData = new ArrayList();

  private List messageDrivenMetaData = new ArrayList();

  //
  // Public Methods
  //

  public void addEntity(EntityMetaData entityMetaData) {
    entityMetaData.setParent(this);
  }

  public void addMessageDriven(MessageDrivenMetaData messageDrivenMetaData) {
    messageDrivenMetaData.setParent(this);
  }

  public void addSession(SessionMetaData sessionMetaData) {
    sessionMetaData.setParent(this);
  }

  public EJBMetaData getEnterpriseBean(String ejbName) {
    // A fresh combined list is built on every call. The first bean with the name wins, so an
    // entity hides a session bean with the same name, and null is returned when nothing matches.
    Collection enterpriseBeans = new ArrayList();
    enterpriseBeans.addAll(entityMetaData);
    enterpriseBeans.addAll(sessionMetaData);
    enterpriseBeans.addAll(messageDrivenMetaData);

    Iterator iterator = enterpriseBeans.iterator();
    EJBMetaData result = null;
    while (iterator.hasNext()) {
      EJBMetaData ejbMetaData = (EJBMetaData) iterator.next();
      // A bean whose name is null throws NullPointerException here.
      if (ejbMetaData.getEJBName().equals(ejbName)) {
        result = ejbMetaData;
        break;
      }
    }

    return result;
  }

  public Iterator getEnterpriseBeans() {
    // The iterator runs over a new copy, so removing elements through it leaves the three lists
    // untouched.
    Collection enterpriseBeans = new ArrayList();
    enterpriseBeans.addAll(entityMetaData);
    enterpriseBeans.addAll(sessionMetaData);
    enterpriseBeans.addAll(messageDrivenMetaData);
    return enterpriseBeans.iterator();
  }

  public void init() {
    Iterator iterator = getEnterpriseBeans();
    while (iterator.hasNext()) {
      EJBMetaData ejbMetaData = (EJBMetaData) iterator.next();
      // Each bean's own init fills its defaults, such as the JNDI name falling back to the bean
      // name.
      ejbMetaData.init();
    }
  }
}
