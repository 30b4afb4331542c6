package jrun.sql;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Method;

import solberel.rmi.Invocation;

/**
 * One JDBC call sent by a RemoteSQLProxy to the SQL invoker bean: the method and arguments, the
 * pool they run on, and the identifier of the server-side object they are called on (none for a
 * data source call).
 */
public class RemoteSQLInvocation extends Invocation {
	private String poolName;
	private RemoteSQLIdentifier id;

	/**
	 * This constructor lets readExternal fill an instance when the invocation is deserialized.
	 */
	public RemoteSQLInvocation() {
	}

	public RemoteSQLInvocation(String poolName, Method method, Object[] args) {
		super(0, method, args, false);
		// id stays null until setID is called; null marks a data source call.
		this.poolName = poolName;
	}

	public String getPoolName() {
		return poolName;
	}

	public RemoteSQLIdentifier getID() {
		return id;
	}

	public void setID(RemoteSQLIdentifier id) {
		this.id = id;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// Fields go out as superclass state, then poolName, then id, and readExternal must read
		// them in the same order.
		super.writeExternal(out);
		out.writeObject(poolName);
		out.writeObject(id);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		poolName = (String) in.readObject();
		id = (RemoteSQLIdentifier) in.readObject();
	}
}
