/*
 * Creates or drops the persistence schema tables through a DBSchema chosen by the database vendor
 * of a connection, and offers a command-line entry that drops them after confirmation. The
 * DataSource overloads of create and destroy open a connection, delegate to the Connection
 * overloads and close it in a finally block. Both Connection overloads build the shared static
 * metaData on first use, which also registers it with DBStoreManager, then map the vendor to a
 * schema name.
 */
package solberel.persistence.greylock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.sql.DataSource;

import solberel.persistence.JRunDBMetaData;
import solberel.util.Trace;

public class InitDatabase extends BaseDB {

	protected static JRunDBMetaData metaData;
	protected static final String MACROMEDIA_DRIVER = "macromedia.jdbc.MacromediaDriver";

	/**
	 * Expects driver, URL and user, with an optional password that stays empty when absent; fewer
	 * than three arguments print usage and exit with status 1.
	 */
	public static void main(String[] args) {
		if (args.length < 3) {
			System.out.println("Not enough arguments.\nUsage: driver url user password");
			System.exit(1);
		}

		String driver = args[0];
		String url = args[1];
		String user = args[2];
		String pass = "";
		if (args.length > 3)
			pass = args[3];

		try {
			if (driver.equals(MACROMEDIA_DRIVER))
				setJDBCPasswords();

			Class.forName(driver);
			Connection con = DriverManager.getConnection(url, user, pass);

			/* If the
			 * "solberel.persistence.greylock.ignoreinput" property is set
			 * don't wait to destroy the structure.
			 */
			if (!System.getProperties().
				containsKey("solberel.persistence.greylock.ignoreinput")) {
				// Unless the ignoreinput system property is present, with any value, this asks
				// until the answer is yes or no, ignoring case. Yes proceeds to the drop, no exits
				// with status 0, and anything else repeats the prompt.
				while (true) {
					System.out.print("Destroy JRun CMP2.0 Database Structure? (yes/no): ");
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
					String delete = in.readLine();

					if (delete.equalsIgnoreCase("yes"))
						break;
					else if (delete.equalsIgnoreCase("no"))
						System.exit(0);
				}
			}

			System.out.println("\n... Destroying JRun CMP2.0 Database Structure on " + url);
			destroy(con);
			System.out.println("\n... Done.");
			DBUtils.close(con);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void create(DataSource ds) throws Exception {
		Connection con = null;

		try {
			con = ds.getConnection();
			create(con);
		}  finally {
			DBUtils.close(con);
		}
	}

	public static void create(Connection con) throws Exception {
		if (metaData == null)
			init();

		// The vendor reported by the connection selects the schema name, so the same code serves
		// different databases.
		String odbName = metaData.getODBName(DBUtils.getVendor(con));

		DBSchema schema = DBSchemaFactory.getDBSchema(odbName);
		
		// Default tables are created only when the schema does not already exist; otherwise create
		// only traces.
		if (!schema.exists(con)) {
			if (Trace.persistence)
				Trace.trace("Creating Greylock DB Structure on : " + odbName);
		
			schema.createDefaultTables(con);
		} else {
			if (Trace.persistence)
				Trace.trace("Greylock DB Structure has been " +
					"initialized on " + odbName);
		}
	}

	public static void destroy(DataSource ds) throws Exception {
		Connection con = null;

		try {
			con = ds.getConnection();
			destroy(con);
		} finally  {
			DBUtils.close(con);
		}
	}

	public static void destroy(Connection con) throws Exception {
		if (metaData == null)
			init();

		String odbName = metaData.getODBName(DBUtils.getVendor(con));

		if (Trace.persistence)
			Trace.trace("Destroying DB Structure on : " + odbName);
			
		DBSchema schema = DBSchemaFactory.getDBSchema(odbName);
		schema.dropAll(con);
	}
	
	/**
	 * Sets the static metaData used by create and destroy and hands the same object to
	 * DBStoreManager.
	 */
	protected static void init() throws Exception {
		metaData = JRunDBMetaData.createJRunDBMetaData();
		DBStoreManager.setDBStoreMetaData(metaData);
	}
	
	private static void setJDBCPasswords() {
	}
	
}
