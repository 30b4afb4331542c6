/*
 * Holds a per-page list of distinct strings addressed by index, and restores that list from a
 * serialized ".ct" resource stored beside the page class. addString deduplicates, so each distinct
 * string keeps one stable index that getString later resolves. load reads the table through the
 * page's class loader, and the custom serialization hooks write and read only the list itself.
 */
package jrun.jsp.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class ConstantTable implements Serializable {

  private ArrayList stringTable = new ArrayList();

  public String getString(int i) {
    return (String)stringTable.get(i);
  }

  public int addString(String s) {
    // indexOf compares with equals and scans linearly, so adding "a", "b", "a" returns 0, 1, 0.
    int index = stringTable.indexOf(s);
    if (index == -1) {
      stringTable.add(s);
      index = stringTable.size() - 1;
    }
    return index;
  }

  public static ConstantTable load(Class page) {
    // A class named a.b.Page maps to the resource path a/b/Page.ct.
    String path = page.getName().replace('.', '/').concat(".ct");
    InputStream is = null;
    try {
      is = page.getClassLoader().getResourceAsStream(path);
      if (is == null) {
        throw new ConstantTableNotFoundException(path);
      }
      return (ConstantTable)new ObjectInputStream(is).readObject();
    }
    catch (Exception e) {
      // Every failure, including a missing resource or a bad stream, surfaces as
      // NoClassDefFoundError carrying the original message.
      throw new NoClassDefFoundError(e.getMessage());
    }
    finally {
      if (is != null) {
        try { is.close(); } catch (IOException ioe) {}
      }
    }
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeObject(stringTable);
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    stringTable = (ArrayList)in.readObject();
  }
}
