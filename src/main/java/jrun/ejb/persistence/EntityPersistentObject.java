/*
 * Wraps one entity bean as a persistent object that is turned into bytes and back by Java
 * serialization. serialize writes the held bean through an EntityBeanOutputStream; deserialize
 * rebuilds it through an EntityBeanInputStream given the context field, and getObject returns
 * whatever is currently held.
 */
package jrun.ejb.persistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.ejb.EntityBean;
import javax.ejb.EntityContext;

import solberel.persistence.AbstractPersistentObject;

public class EntityPersistentObject
  extends AbstractPersistentObject {
  protected EntityContext context = null;

  public EntityPersistentObject(EntityBean bean) {
    super();
    this.instance = bean;
  }

  public byte[] serialize() throws Exception {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    final ByteArrayOutputStream f_bos = bos;
    ObjectOutputStream oos = null;
    try {
      // The stream is built inside doPrivileged; a checked failure there is unwrapped and rethrown
      // as IOException.
      oos = (ObjectOutputStream) AccessController.doPrivileged(new PrivilegedExceptionAction() {
        public Object run() throws Exception {
          return new EntityBeanOutputStream(f_bos);
        }
      });
    } catch (PrivilegedActionException pae) {
      throw (IOException) pae.getException();
    }
    oos.writeObject(instance);
    // Flushing before toByteArray moves any bytes buffered in the object stream into bos.
    oos.flush();
    byte[] data = bos.toByteArray();
    oos.close();
    bos.close();
    return data;
  }

  public void deserialize(byte[] bytes) throws Exception {
    // A null array clears the held bean instead of failing.
    if (bytes == null) {
      instance = null;
    } else {
      ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
      final ByteArrayInputStream f_bis = bis;
      ObjectInputStream ois = null;
      try {
        ois = (ObjectInputStream) AccessController.doPrivileged(new PrivilegedExceptionAction() {
          public Object run() throws Exception {
            return new EntityBeanInputStream(context, f_bis);
          }
        });
      } catch (PrivilegedActionException pae) {
        throw (IOException) pae.getException();
      }
      instance = (EntityBean) ois.readObject();
    }
  }

  public Object getObject() {
    return instance;
  }

}
