package jrun.ejb.validation;

import java.util.Iterator;

import jrun.ejb.metadata.EJBJarMetaData;

/*
 Validates the metadata of an EJB jar and collects the errors and warnings found.
 */

public interface EJBValidator
{
  public Iterator getErrors();

  public Iterator getWarnings();

  /**
   * Checks the given jar metadata; the findings are read back through getErrors and getWarnings.
   */
  public void validate(EJBJarMetaData ejbJarMetaData);
}
