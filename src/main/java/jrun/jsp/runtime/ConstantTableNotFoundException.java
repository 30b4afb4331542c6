/*
 * Unchecked signal that a page's constant-table resource was not found; it keeps that resource
 * path.
 */
package jrun.jsp.runtime;

class ConstantTableNotFoundException extends RuntimeException {

  private String page;

  public String getPage() { return page; }

  public ConstantTableNotFoundException(String page) {
    this.page = page;
  }

}
