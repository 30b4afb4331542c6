package solberel.persistence.greylock;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The object store on H2, a database of the shipped jdbc-vendors.xml: its tables are made, an
 * instance is stored, found, changed and removed, and InitDatabase clears the database again.
 */
public class ObjectStoreTest {

    @Test
    public void storesFindsAndRemovesInstancesOnH2() throws Exception {
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL("jdbc:h2:mem:objectstore;DB_CLOSE_DELAY=-1");
        ds.setUser("sa");
        Connection con = ds.getConnection();
        InitDatabase.create(con);
        assertTrue(hasTable(con, "jrun_insts"));

        DBForgeFactory factory = DBForgeFactory.newInstance("objectstore", ds);
        DBTypeDef account = new DBTypeDef("Account");
        account.setProperty(new DBPropertyDef("string", "owner"));
        account.setProperty(new DBPropertyDef("int", "balance"));
        factory.createType(account, con);
        ObjectPersistence store = factory.getObjectPersistence("Account");

        InstancePK pk = new InstancePK("Account", "a1");
        Map instance = new HashMap();
        instance.put("JRunID", pk);
        instance.put("owner", "O'Brien");
        instance.put("balance", new Integer(10));
        store.createInstance(instance, con);
        assertEquals("O'Brien", store.getInstance(pk, con).get("owner"));

        instance.put("balance", new Integer(25));
        store.updateInstance(instance, con);
        assertEquals(new Integer(25), store.getInstance(pk, con).get("balance"));
        assertEquals(pk.toString(), store.findInstanceByPrimaryKey(pk, con).toString());

        store.deleteInstance(pk, con);
        try {
            assertNull(store.findInstanceByPrimaryKey(pk, con));
        } catch (NoSuchInstanceException expected) {
        }

        System.setProperty("solberel.persistence.greylock.ignoreinput", "true");
        InitDatabase.main(new String[] {"org.h2.Driver", "jdbc:h2:mem:objectstore", "sa"});
        assertFalse(hasTable(con, "jrun_insts"));
        assertFalse(hasTable(con, "Account"));
        con.close();
    }

    private static boolean hasTable(Connection con, String name) throws Exception {
        ResultSet tables = con.getMetaData().getTables(null, null, name, null);
        boolean found = tables.next();
        tables.close();
        return found;
    }
}
