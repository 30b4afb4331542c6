package jrun.ejb.metadata;

import jrun.j2ee.metadata.DescriptionMetaData;

/**
 * The run-as element: the role a bean, or a servlet, runs its calls under.
 */
public class RunAsMetaData extends DescriptionMetaData {

  /**
   * Stays null until setRoleName is called.
   */
  private String roleName;

  public RunAsMetaData() {
  }

  public String getRoleName() {
    return roleName;
  }

  public void setRoleName(String roleName) {
    this.roleName = roleName;
  }
}
