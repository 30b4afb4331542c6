/*
 * Runs an ordered list of filters in front of a target servlet, and is itself a servlet so it can
 * be returned in place of that target. The current position in the list and the target are held on
 * the calling WorkerThread, not in the chain, so one chain instance can be shared by many
 * requests. init must push the target before doFilter runs. The two masks record which filter
 * mappings built the chain and let it be found again.
 */
package jrun.servlet;

import java.io.IOException;
import java.util.BitSet;
import java.util.Vector;

import javax.servlet.Filter;
import javax.servlet.GenericServlet;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import solberel.scheduler.WorkerThread;

public class FilterChain extends GenericServlet
  implements javax.servlet.FilterChain
{
  protected Vector chain = new Vector();
  protected long shortMask;
  protected BitSet longMask;

  public FilterChain(long shortMask, BitSet longMask) {
    this.shortMask = shortMask;
    this.longMask = longMask;
  }

  public void addFilter(Filter filter) {
    chain.addElement(filter);
  }

  public void init(Servlet target) {
    Thread t = Thread.currentThread();
    if (t instanceof WorkerThread) {
      ((WorkerThread)t).pushFilterTarget(target);
    }
  }

  public void doFilter(ServletRequest request, ServletResponse response)
    throws IOException, ServletException
  {
    WorkerThread t;
    try {
      t = (WorkerThread)Thread.currentThread();
    }
    catch (ClassCastException ex) {
      throw new IOException("Not WorkerThread");
    }

    // The position comes from the thread. Once it reaches the chain's size, the target pushed by
    // init is popped and served. Otherwise the filter at that position runs and is handed this
    // chain to continue.
    int chainIndex = t.getFilterIndex();
    if (chainIndex >= chain.size()) {
      Servlet target = (Servlet)t.popFilterTarget();
      target.service(request, response);
    }
    else {
      Filter filter = (Filter)chain.elementAt(chainIndex);
      filter.doFilter(request, response, this);
    }
  }

  public void service(ServletRequest request, ServletResponse response)
    throws IOException, ServletException
  {
    doFilter(request, response);
  }

  public boolean equals(long shortMask, BitSet longMask) {
    boolean rc = false;
    // When a BitSet is given, the BitSets are compared. Otherwise the 64-bit short masks are
    // compared.
    if (longMask != null) {
      rc = this.longMask.equals(longMask);
    }
    else {
      rc = (this.shortMask == shortMask);
    }
    return rc;
  }

}
