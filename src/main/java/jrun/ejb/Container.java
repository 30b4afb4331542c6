/*
 * Keeps an ordered chain of interceptors, headed by firstInterceptor and linked forward with
 * setNext and backward with setPrevious. New interceptors go at the tail, and removal patches the
 * neighbours' links around the removed one. An interceptor that is also a ServiceMBean is added as
 * a service when appended and removed as one when unlinked; failures there are only logged.
 */
package jrun.ejb;

import jrun.j2ee.J2EEModule;

import solberel.kernel.ServiceMBean;
import solberel.util.CompositeClassLoaderChild;

public abstract class Container extends J2EEModule
  implements ContainerMBean
{

  protected CompositeClassLoaderChild classLoader;



  protected Interceptor firstInterceptor;



  public void addInterceptor(String name)
    throws Exception
  {
    // Loads the named class with Class.forName and builds it through its no-argument constructor
    // before appending it.
    Interceptor interceptor = (Interceptor)Class.forName(name).newInstance();

    addInterceptor(interceptor);
  }


  public String getFirstInterceptorClass()
  {
    // Throws a NullPointerException while no interceptor has been added.
    return firstInterceptor.getClass().toString();
  }



  public void addInterceptor(Interceptor interceptor) {
    // Walks from the head to the tail on every add, so appending costs one step per interceptor
    // already in the chain.
    if (firstInterceptor != null) {
      Interceptor nextInterceptor = firstInterceptor;
    
      while (nextInterceptor.getNext() != null) {
	nextInterceptor = nextInterceptor.getNext();
      }
      nextInterceptor.setNext(interceptor);
      interceptor.setPrevious(nextInterceptor);
    } else {
      firstInterceptor = interceptor;
      firstInterceptor.setPrevious(null);
    }

    try {
      if(interceptor instanceof ServiceMBean)
              addService((ServiceMBean)interceptor);
    } catch(Exception e) {
      getLogger().logError(e.getMessage(), e);
    }
  }


  public void removeInterceptor(Interceptor interceptor) {
  	// Removing the head makes its successor the new head, and an empty chain leaves
  	// firstInterceptor null.
  	if(firstInterceptor == interceptor) {
  		firstInterceptor = interceptor.getNext();
  		if(interceptor.getNext() != null)
  			interceptor.getNext().setPrevious(null);
  	} else {
  		if(interceptor.getPrevious() != null)
  			interceptor.getPrevious().setNext(interceptor.getNext());
  		if(interceptor.getNext() != null)
  			interceptor.getNext().setPrevious(interceptor.getPrevious());
  	}

  	try {
      if(interceptor instanceof ServiceMBean)
              removeService((ServiceMBean)interceptor);
    } catch(Exception e) {
      getLogger().logError(e.getMessage(), e);
    }
  }



  public Interceptor getFirstInterceptor()
  {
    return firstInterceptor;
  }

}
