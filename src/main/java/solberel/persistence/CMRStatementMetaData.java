/*
 * Groups statement metadata under a name; the store manager builds a JDBC statement list from
 * getStatements and stores it under getName for the owning method.
 */
package solberel.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

public class CMRStatementMetaData extends XMLMetaData
{
  private String name;
  private List statementMetaData = new ArrayList();
  
  public CMRStatementMetaData()
  {
    addAcronym("CMR");
  }
  
  public void addStatement(StatementMetaData statementMetaData)
  {
    statementMetaData.setParent(this);
  }
  
  public String getName()
  {
    return name;
  }

  public Iterator getStatements()
  {
    return statementMetaData.iterator();
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
}
