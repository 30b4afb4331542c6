package jrun.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jrun.sql.pool.JDBCManager;

/**
 * Runs a statement on a pooled connection and gives the connection back.
 */
public class SQLUtil {
	private static SQLUtil instance = new SQLUtil();

	public static SQLUtil getInstance() {
		return instance;
	}

	/**
	 * Runs sql on a connection of the pool. A query goes through the pool's statement wrapper,
	 * so its rows reach the pool's SQL cache when that is on.
	 *
	 * @param update true for an update statement, false for a query
	 */
	public void doJDBC(String poolName, String sql, boolean update) throws SQLException {
		Connection con = JDBCManager.getInstance().requestConnection(poolName);
		Statement s = null;
		ResultSet rs = null;
		try {
			s = con.createStatement();
			// The query's rows are not read here; running it is enough to fill the pool's cache.
			if (update)
				s.executeUpdate(sql);
			else
				rs = s.executeQuery(sql);
		} finally {
			// This runs even when execution throws, and rs is still null after an update; closing
			// con gives it back to the pool.
			JDBCManager.closeResources(s, rs);
			con.close();
		}
	}
}
