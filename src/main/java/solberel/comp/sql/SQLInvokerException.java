package solberel.comp.sql;

import javax.ejb.CreateException;

/**
 * The SQL invoker could not be created, for example because its pool does not exist.
 */
public class SQLInvokerException extends CreateException {
	/**
	 * Being a CreateException, it can be caught wherever create's failures are.
	 */
	public SQLInvokerException(String message) {
		super(message);
	}
}
