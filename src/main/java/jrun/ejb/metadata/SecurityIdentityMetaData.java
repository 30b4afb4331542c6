/*
 * Records whether a bean runs with the caller's identity or as a run-as identity, treating the two
 * as opposites of one boolean. A run-as description object can be read back through
 * getRunAsMetaData.
 */
package jrun.ejb.metadata;

import jrun.j2ee.metadata.DescriptionMetaData;

public class SecurityIdentityMetaData extends DescriptionMetaData {

  ////////////////////////////////////////////////////////////////////////////
  //
  // Private Fields
  //
  ////////////////////////////////////////////////////////////////////////////

  private boolean useCallerIdentity = false;

  private RunAsMetaData runAsMetaData;

  ///////////////////////////////////////////////////////////////////////////
  //
  // Constructors
  //
  ///////////////////////////////////////////////////////////////////////////

  public SecurityIdentityMetaData() {
    addAcronym("CMP");
  }

  ///////////////////////////////////////////////////////////////////////////
  //
  // Public Methods
  //
  ///////////////////////////////////////////////////////////////////////////

  public RunAsMetaData getRunAsMetaData() {
    return runAsMetaData;
  }

  public boolean isRunAs() {
    // The value is derived, not stored: it is the negation of useCallerIdentity. Because that flag
    // defaults to false, a fresh instance reports run-as as true.
    return !useCallerIdentity;
  }

  public boolean isUseCallerIdentity() {
    return useCallerIdentity;
  }

  public void setUseCallerIdentity(boolean useCallerIdentity) {
    this.useCallerIdentity = useCallerIdentity;
  }
}
