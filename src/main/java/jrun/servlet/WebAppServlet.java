/*
 * Declares the callback that hands a servlet its WebApplication.
 */
package jrun.servlet;

public interface WebAppServlet
{
   public void setWebApplication(WebApplication wa);
}
