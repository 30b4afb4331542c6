/*
 * Describes one named JDBC mapping, with separate lists of plain and CMR statements, each read
 * through an iterator. The add methods make this mapping the given statement's parent, and CMR
 * statements can be looked up by name.
 */
package solberel.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

public class JDBCMappingMetaData extends XMLMetaData {

  // Constructor //

  public JDBCMappingMetaData() {

    // Registers JDBC and CMR as acronyms with the XMLMetaData base.
    addAcronym("JDBC");
    addAcronym("CMR");

  }

  // Public Methods //

  public void addStatement(StatementMetaData statementMetaData) {
    statementMetaData.setParent(this);
  }

  public String getName() {
    return name;
  }

  public Iterator getStatements() {
    return statementMetaData.iterator();
  }

  public void setName(String name) {
    this.name = name;
  }

  public Iterator getCMRStatements() {
    return cmrStatementMetaData.iterator();
  }

  public void addCMRStatement(CMRStatementMetaData cmrStatementMetaData) {
    cmrStatementMetaData.setParent(this);
  }

  /**
   * Scans the CMR statements in order and returns the first whose name equals the argument
   * exactly, or null if none does, so duplicate names resolve to the earliest.
   */
  public CMRStatementMetaData getCMRStatementMetaData(String name) {
    Iterator iterator = getCMRStatements();
    CMRStatementMetaData result = null;
    while(iterator.hasNext()) {
      CMRStatementMetaData cmrStatementMetaData = (CMRStatementMetaData) iterator.next();
      if(cmrStatementMetaData.getName().equals(name)) {
        result = cmrStatementMetaData;
        break;
      }
    }
    return result;
  }

  // Fields //

  private String name;
  private List statementMetaData = new ArrayList();
  private List cmrStatementMetaData = new ArrayList();
}
