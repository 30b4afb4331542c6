/*
 * Collects SQL statements in the order they are added and runs them over a JDBC Connection. They
 * can run one at a time to gather results, one at a time on a single Statement, or, in subclasses,
 * joined into one block and executed together. The statement list is the only state, and clear
 * resets it.
 */
package solberel.persistence.greylock;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.util.Trace;

public abstract class AbstractDBInvoker implements DBInvoker
{
	protected List _list = new ArrayList();
	
	
	public void append(String sql)
	{
		// Null and empty strings are dropped, so every stored element is a non-empty SQL string.
		if(sql != null && sql.length() > 0)
		{
			_list.add(sql);
		}
	}

	public void clear()
	{
		_list.clear();	
	}
	

	/**
	 * Each statement runs separately through DBUtils.execute(sql, con), and the results come back
	 * in the order the statements were appended.
	 */
	public Iterator executeQuery(Connection con) throws SQLException
	{
		ArrayList resultSets = new ArrayList();
		
		Iterator iter = getIterator();
		while(iter.hasNext())
		{
			String sql = (String) iter.next();
			if(Trace.persistence)
			{
				Trace.trace("DBInvoker.executeQuery(con): " + sql);
			}

			resultSets.add(DBUtils.execute(sql, con));
		}	

		return resultSets.iterator();
	}
	
	
	public void execute(Connection con) throws SQLException
	{
		Statement stmt = null;
		try
		{		
			stmt = DBUtils.getStatement(con);
			Iterator iter = getIterator();
			while(iter.hasNext())
			{
				String sql = (String) iter.next();
				if(Trace.persistence)
				{
					Trace.trace("DBInvoker.execute(con): " + sql);
				}
				
				// A failing statement is printed and skipped, so later statements still run and
				// its SQLException does not reach the caller.
				try
				{
					DBUtils.execute(sql, stmt);
				}
				catch(SQLException sqlException)
				{
					sqlException.printStackTrace();
				}
			}						
		}
		finally
		{
			DBUtils.close(stmt);
		}	
	}


	/**
	 * The block runs on a new Statement that is closed in the finally clause before return. A null
	 * block only opens and closes that statement.
	 */
	protected Statement executeBlock(Connection con, String block) throws SQLException
	{
		Statement stmt = null;
		try
		{
			stmt = DBUtils.getStatement(con);	
			if(block != null)
			{
				DBUtils.execute(block, stmt);
			}
		}
		finally
		{	
			DBUtils.close(stmt);
		}
		return stmt;
	}


	/**
	 * A separator follows every statement, including the last, e.g. "a", "b" with ";" gives
	 * "a;b;".
	 */
	protected void buildSQLBlock(StringBuffer buffer, String separator)
	{
		Iterator iter = getIterator();
		while(iter.hasNext())
		{
			String sql = (String) iter.next();

			buffer.append(sql + separator);
		}	
	}


	protected Iterator getIterator()
	{
		return _list.iterator();
	}
	
	
	/**
	 * Numbers the statements from 1, each on its own line, e.g. "\n1 - a\n2 - b".
	 */
	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		Iterator iter = getIterator();
		int count = 0;
		while(iter.hasNext())
		{
			String sql = (String) iter.next();
			buffer.append("\n" + ++count + " - " + sql);
		}	
		return buffer.toString();	
	}

}
