/*
 * Groups a deployment's entity, session and message-driven bean metadata into three lists. Each
 * add method makes the bean a child of this object through setParent and then calls sync on it.
 * The getters hand out iterators, and getEnterpriseBeans merges all three kinds.
 */
package jrun.ejb.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

public class EnterpriseBeansMetaData extends XMLMetaData {

    private List entityMetaData;
    private List sessionMetaData;
    private List messageDrivenMetaData;

    public EnterpriseBeansMetaData() {
        entityMetaData = new ArrayList();
        sessionMetaData = new ArrayList();
        messageDrivenMetaData = new ArrayList();
    }

    public void addEntity(EntityMetaData entityMetaData) {
        entityMetaData.setParent(this);
        entityMetaData.sync();
    }

    public void addMessageDriven(MessageDrivenMetaData messageDrivenMetaData) {
        messageDrivenMetaData.setParent(this);
        messageDrivenMetaData.sync();
    }

    public void addSession(SessionMetaData sessionMetaData) {
        sessionMetaData.setParent(this);
        sessionMetaData.sync();
    }

    public Iterator getEnterpriseBeans() {
        // Copies into a fresh list on each call, with entities first, then sessions, then
        // message-driven beans, so removing through this iterator leaves the stored lists
        // untouched.
        Collection enterpriseBeans = new ArrayList();
        enterpriseBeans.addAll(entityMetaData);
        enterpriseBeans.addAll(sessionMetaData);
        enterpriseBeans.addAll(messageDrivenMetaData);
        return enterpriseBeans.iterator();
    }

    public Iterator getEntities() {
        return entityMetaData.iterator();
    }

    public Iterator getMessageDrivens() {
        return messageDrivenMetaData.iterator();
    }

    public Iterator getSessions() {
        return sessionMetaData.iterator();
    }

}
