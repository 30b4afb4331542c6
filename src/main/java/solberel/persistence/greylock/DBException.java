/*
 * Checked base exception that keeps an optional root cause in rootException; the cause-only
 * constructor uses the cause's toString as its message, and the cause is not passed to Exception.
 */
package solberel.persistence.greylock;

public class DBException extends Exception{
    protected Throwable rootException;

    public DBException() {
        super();
    }
    
    public DBException(String message){
	super(message);
    }

    public DBException(String message, Throwable rootException){
	super(message);
	this.rootException = rootException;
    }

    public DBException( Throwable rootException) {
        super(rootException.toString());
	this.rootException = rootException;
    }

    public Throwable getRootException(){
	return rootException;
    }

}
