/*
 * Names a remote JDBC object by a string whose prefix, such as "3-", tags its kind, and the is...
 * predicates test only that prefix. Equality and hash code both come from toString(), so
 * identifiers with equal data strings are equal and hash alike.
 */
package jrun.sql;

import java.io.Serializable;

public class RemoteSQLIdentifier implements Serializable
{
	public String data;

	public RemoteSQLIdentifier() { }
	public RemoteSQLIdentifier(String s) {
		this.data = s;
	}
	/**
	 * Stores only the decimal digits of n, with no kind prefix; for example n = 12 gives "12", for
	 * which every is... predicate returns false.
	 */
	public RemoteSQLIdentifier(int n) {
		this.data = ""+n;
	}

	/**
	 * Gets the data
	 * @return Returns a String
	 */
	public String getData() {
		return data;
	}
	/**
	 * Sets the data
	 * @param data The data to set
	 */
	public void setData(String data) {
		this.data = data;
	}

	// ------------ Identifiers
	public static final String CONNECTION = "0-";
	public static final String CALLABLE = "1-";
	public static final String DATABASEMETADATA = "2-";
	public static final String PREPARED = "3-";
	public static final String STATEMENT = "4-";
	public static final String RESULTSET = "5-";
	public static final String RESULTSETMETADATA = "6-";
	public static final String BLOB = "7-";
	public static final String CLOB = "8-";
	// -----------------------------

	public boolean isConnection() {
		// Each predicate needs data to be non-null; after the no-argument constructor with no
		// setData call, startsWith throws NullPointerException.
		if (data.startsWith(CONNECTION)) return true;
		return false;
	}
	public boolean isCallable() {
		if (data.startsWith(CALLABLE)) return true;
		return false;
	}
	public boolean isDatabaseMetaData() {
		if (data.startsWith(DATABASEMETADATA)) return true;
		return false;
	}
	public boolean isPrepared() {
		if (data.startsWith(PREPARED)) return true;
		return false;
	}
	public boolean isStatement() {
		// True for plain, prepared and callable statements alike, so isPrepared or isCallable must
		// be checked first when the exact kind matters.
		if (data.startsWith(STATEMENT) || data.startsWith(PREPARED) || data.startsWith(CALLABLE)) return true;
		return false;
	}
	public boolean isResultSet() {
		if (data.startsWith(RESULTSET)) return true;
		return false;
	}
	public boolean isResultSetMetaData() {
		if (data.startsWith(RESULTSETMETADATA)) return true;
		return false;
	}
	public boolean isBlob() {
		if (data.startsWith(BLOB)) return true;
		return false;
	}
	public boolean isClob() {
		if (data.startsWith(CLOB)) return true;
		return false;
	}

	public String toString() {
		return "RemoteSQLIdentifier:"+data;
	}
	public boolean equals(Object o)
	{
		// Compares against o.toString(), so o must not be null.
		if (o.toString().equals(toString())) return true;
		return false;
	}

	public int hashCode()
	{
		return toString().hashCode();
	}
}
