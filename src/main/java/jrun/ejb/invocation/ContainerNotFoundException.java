/*
 * RemoteException raised by findContainer when no container is registered under the requested
 * name.
 */
package jrun.ejb.invocation;

import java.rmi.RemoteException;

public class ContainerNotFoundException extends RemoteException {

	public ContainerNotFoundException() {
		super();
	}

	public ContainerNotFoundException(String s) {
		super(s);
	}
	
	public ContainerNotFoundException(String s, Throwable ex) {
	    super(s, ex);
	}
}
