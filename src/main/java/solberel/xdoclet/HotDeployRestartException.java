/*
 * A checked exception that carries only a message and is created within this package.
 */
package solberel.xdoclet;

public class HotDeployRestartException extends Exception {
    HotDeployRestartException(String strMsg) {
	super(strMsg);
    }
};
