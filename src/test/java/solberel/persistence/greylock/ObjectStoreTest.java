/*
 * Each test opens its own in-memory H2 database and lays down the store's fixed tables with
 * InitDatabase.create. It then defines types from DBTypeDef and DBPropertyDef and hands them to a
 * DBForgeFactory, whose per-type persistence objects create, read and update instances held as
 * maps keyed by "JRunID" and property name. Every test uses a different database name, so no test
 * sees another's tables or rows. The watched proxy records the Statements that a connection hands
 * out, so a test can check they were closed. The animalStore helper builds the parent and subtype
 * data used by the two inheritance tests.
 */
package solberel.persistence.greylock;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The object store's tables on H2, a database of the shipped jdbc-vendors.xml: InitDatabase
 * makes the fixed tables, a type gets its own, and InitDatabase's main clears the database again.
 */
public class ObjectStoreTest {

    @Test
    public void initDatabaseMakesAndClearsTheStoreOnH2() throws Exception {
        JdbcDataSource ds = new JdbcDataSource();
        // The name objectstore is what lets InitDatabase.main open this same in-memory database
        // later, even though main is given the URL without the DB_CLOSE_DELAY option.
        ds.setURL("jdbc:h2:mem:objectstore;DB_CLOSE_DELAY=-1");
        ds.setUser("sa");
        Connection con = ds.getConnection();
        InitDatabase.create(con);
        assertTrue(hasTable(con, "jrun_insts"));

        DBTypeDef account = new DBTypeDef("Account");
        account.setProperty(new DBPropertyDef("string", "owner"));
        // The factory's name matches the database name here, and createType is expected to add a
        // table named after the type, which the next assertion checks.
        DBForgeFactory.newInstance("objectstore", ds).createType(account, con);
        assertTrue(hasTable(con, "Account"));

        System.setProperty("solberel.persistence.greylock.ignoreinput", "true");
        // main receives the driver class, the URL and the user, but no password. The checks after
        // it run through con, which is still open, so they see the database that main changed.
        InitDatabase.main(new String[] {"org.h2.Driver", "jdbc:h2:mem:objectstore", "sa"});
        assertFalse(hasTable(con, "jrun_insts"));
        assertFalse(hasTable(con, "Account"));
        con.close();
    }

    @Test
    public void storedDateIsReadBackToTheMillisecond() throws Exception {
        JdbcDataSource ds = dataSource("objectdates");
        Connection con = ds.getConnection();
        InitDatabase.create(con);
        DBTypeDef memo = new DBTypeDef("Memo");
        memo.setProperty(new DBPropertyDef("datetime", "due"));
        DBForgeFactory store = DBForgeFactory.newInstance("objectdates", ds);
        store.createType(memo, con);

        Map instance = new HashMap();
        // The "JRunID" entry carries an InstancePK made of the type name and the id. Every other
        // entry is a property value keyed by the property's name.
        instance.put("JRunID", new InstancePK("Memo", "m1"));
        // 1700000000006 ends in a nonzero millisecond, so a column that stored only whole seconds
        // would read back 1700000000000 and fail the assertion below.
        instance.put("due", new Date(1700000000006L));
        store.getObjectPersistence("Memo").createInstance(instance, con);
        Map stored = store.getObjectPersistence("Memo").getInstance(new InstancePK("Memo", "m1"), con);
        assertEquals(1700000000006L, ((Date) stored.get("due")).getTime());
        con.close();
    }

    @Test
    public void removingASearchablePropertyRemovesItFromTheType() throws Exception {
        JdbcDataSource ds = dataSource("objectsearch");
        Connection con = ds.getConnection();
        InitDatabase.create(con);
        DBTypeDef account = new DBTypeDef("Account");
        account.setProperty(new DBPropertyDef("string", "owner"));
        DBPropertyDef code = new DBPropertyDef("string", "code");
        code.setSearchable(true);
        account.setProperty(code);
        DBForgeFactory store = DBForgeFactory.newInstance("objectsearch", ds);
        store.createType(account, con);

        // The update pairs the new definition, which has no code, with the old definition read
        // back from the store, and names code as removed. The test expects the searchable property
        // to be gone from the type read afterwards.
        DBTypeDef owned = new DBTypeDef("Account");
        owned.setProperty(new DBPropertyDef("string", "owner"));
        DBTypeUpdate update = new DBTypeUpdate(owned);
        update.setOldTypeDef(store.getType("Account", con));
        update.addRemovedProperty("code");
        store.updateType(update, con);
        assertFalse(store.getType("Account", con).getProperties().containsKey("code"));
        con.close();
    }

    @Test
    public void findingAllInstancesClosesItsStatement() throws Exception {
        JdbcDataSource ds = dataSource("objectfindall");
        Connection con = ds.getConnection();
        InitDatabase.create(con);
        DBTypeDef note = new DBTypeDef("Note");
        note.setProperty(new DBPropertyDef("string", "text"));
        DBForgeFactory store = DBForgeFactory.newInstance("objectfindall", ds);
        store.createType(note, con);
        Map instance = new HashMap();
        instance.put("JRunID", new InstancePK("Note", "n1"));
        instance.put("text", "one");
        store.getObjectPersistence("Note").createInstance(instance, con);

        List statements = new ArrayList();
        // findAll is given the watched proxy rather than con, so each Statement it creates is
        // recorded. The test expects exactly one statement, and expects it to be closed once the
        // single Note has been returned.
        assertEquals(1, ((InstanceForge) store.getObjectPersistence("Note")).findAll(watched(con, statements)).size());
        assertEquals(1, statements.size());
        assertTrue(((Statement) statements.get(0)).isClosed());
        con.close();
    }

    @Test
    public void readingAReferenceClosesItsStatements() throws Exception {
        JdbcDataSource ds = dataSource("objectrefs");
        Connection con = ds.getConnection();
        InitDatabase.create(con);
        DBForgeFactory store = DBForgeFactory.newInstance("objectrefs", ds);
        DBTypeDef owner = new DBTypeDef("Owner");
        owner.setProperty(new DBPropertyDef("string", "name"));
        store.createType(owner, con);
        DBTypeDef pet = new DBTypeDef("Pet");
        // The reference property is built from a bare DBTypeDef named Owner and the
        // REF_TYPE_REFERENCE kind, and is then named separately with setName.
        DBPropertyDef ownedBy = new DBPropertyDef(new DBTypeDef("Owner"), DBPropertyDef.REF_TYPE_REFERENCE);
        ownedBy.setName("owner");
        pet.setProperty(ownedBy);
        store.createType(pet, con);
        Map instance = new HashMap();
        instance.put("JRunID", new InstancePK("Owner", "o1"));
        instance.put("name", "Ada");
        store.getObjectPersistence("Owner").createInstance(instance, con);
        instance = new HashMap();
        instance.put("JRunID", new InstancePK("Pet", "p1"));
        // The reference is supplied as the string "Owner|o1", the type name and id joined by a
        // bar. getInstance is expected to give it back as InstancePK("Owner", "o1").
        instance.put("owner", "Owner|o1");
        store.getObjectPersistence("Pet").createInstance(instance, con);

        List statements = new ArrayList();
        Map stored = store.getObjectPersistence("Pet").getInstance(new InstancePK("Pet", "p1"), watched(con, statements));
        assertEquals(new InstancePK("Owner", "o1"), stored.get("owner"));
        // Here the number of statements is not fixed; only that each recorded one is closed. If
        // none were created, the loop passes without checking anything.
        for (int i = 0; i < statements.size(); i++) {
            assertTrue(((Statement) statements.get(i)).isClosed());
        }
        con.close();
    }

    @Test
    public void columnReadFromTheDatabaseGivesItsJavaType() throws Exception {
        JdbcDataSource ds = dataSource("objectcolumns");
        Connection con = ds.getConnection();
        InitDatabase.create(con);
        DBTypeDef item = new DBTypeDef("Item");
        item.setProperty(new DBPropertyDef("string", "label"));
        item.setProperty(new DBPropertyDef("long", "count"));
        DBForgeFactory.newInstance("objectcolumns", ds).createType(item, con);
        // MetaData is built for the Item table over the live connection. getColMetaData then reads
        // the current row of a getColumns result, so next() must have been called on that result
        // first.
        MetaData type = new MetaData("Item", con);

        // getColumns takes name patterns, which H2 compares with case, so "Item" and "label" must
        // be written exactly as the names were created.
        ResultSet column = con.getMetaData().getColumns(null, null, "Item", "label");
        assertTrue(column.next());
        CFODBColumnMetaData label = type.getColMetaData(column);
        assertEquals(String.class, label.getJavaType());
        // getArrayPlaceHolder is static and takes the JDBC type code read from label. For this
        // string column the test expects the two-quote text ''.
        assertEquals("''", CFODBColumnMetaData.getArrayPlaceHolder(label.getJdbcDataType()));
        column = con.getMetaData().getColumns(null, null, "Item", "count");
        assertTrue(column.next());
        assertEquals(Long.class, type.getColMetaData(column).getJavaType());
        column.close();
        con.close();
    }

    @Test
    public void subtypeInstanceKeepsItsInheritedProperties() throws Exception {
        JdbcDataSource ds = dataSource("objectinherits");
        Connection con = ds.getConnection();
        DBForgeFactory store = animalStore("objectinherits", ds, con);
        // d1 was created with name, which Animal defines, and with breed, which is Dog's own
        // property. Reading d1 back must return both.
        Map stored = store.getObjectPersistence("Dog").getInstance(new InstancePK("Dog", "d1"), con);
        assertEquals("Rex", stored.get("name"));
        assertEquals("collie", stored.get("breed"));
        // The update map carries only the id and name, so breed is expected to survive an update
        // that leaves it out.
        Map changed = new HashMap();
        changed.put("JRunID", new InstancePK("Dog", "d1"));
        changed.put("name", "Max");
        store.getObjectPersistence("Dog").updateInstance(changed, con);
        stored = store.getObjectPersistence("Dog").getInstance(new InstancePK("Dog", "d1"), con);
        assertEquals("Max", stored.get("name"));
        assertEquals("collie", stored.get("breed"));
        con.close();
    }

    @Test
    public void deletingASubtypeKeepsTheParentsOwnInstances() throws Exception {
        JdbcDataSource ds = dataSource("objectsubtype");
        Connection con = ds.getConnection();
        DBForgeFactory store = animalStore("objectsubtype", ds, con);
        // TypeForge is built from the same factory and data source. After Dog is deleted, the
        // Animal table and jrun_insts are each expected to hold exactly one row, since a1 is the
        // only instance created apart from d1.
        new TypeForge(store, ds).deleteType("Dog", con);
        assertEquals(1, count(con, "SELECT COUNT(*) FROM \"Animal\""));
        assertEquals(1, count(con, "SELECT COUNT(*) FROM \"jrun_insts\""));
        con.close();
    }

    /** A type Animal with the instance a1, and its subtype Dog with the instance d1 (Rex, a collie). */
    private static DBForgeFactory animalStore(String name, JdbcDataSource ds, Connection con) throws Exception {
        // Animal is created before Dog, whose definition names Animal as its parent through
        // setParentName.
        InitDatabase.create(con);
        DBForgeFactory store = DBForgeFactory.newInstance(name, ds);
        DBTypeDef animal = new DBTypeDef("Animal");
        animal.setProperty(new DBPropertyDef("string", "name"));
        store.createType(animal, con);
        DBTypeDef dog = new DBTypeDef("Dog");
        dog.setParentName("Animal");
        dog.setProperty(new DBPropertyDef("string", "breed"));
        store.createType(dog, con);
        Map instance = new HashMap();
        // a1 is an Animal in its own right: the instance that the subtype deletion test expects to
        // remain.
        instance.put("JRunID", new InstancePK("Animal", "a1"));
        instance.put("name", "Tom");
        store.getObjectPersistence("Animal").createInstance(instance, con);
        instance = new HashMap();
        instance.put("JRunID", new InstancePK("Dog", "d1"));
        instance.put("name", "Rex");
        instance.put("breed", "collie");
        store.getObjectPersistence("Dog").createInstance(instance, con);
        return store;
    }

    private static int count(Connection con, String sql) throws Exception {
        // Reads the first column of the first row as an int, which assumes the query returns a
        // row, as a COUNT(*) does. Closing the statement also closes its result set under JDBC.
        Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        rs.next();
        int count = rs.getInt(1);
        stmt.close();
        return count;
    }

    /** The connection, handing out its statements as usual and keeping them in the list. */
    private static Connection watched(final Connection con, final List statements) {
        // Each Connection method is forwarded to con by reflection. Any result that is a
        // Statement, including the PreparedStatement from prepareStatement, is added to the list
        // before being returned to the caller.
        return (Connection) Proxy.newProxyInstance(ObjectStoreTest.class.getClassLoader(),
            new Class[] {Connection.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    Object result = method.invoke(con, args);
                    if (result instanceof Statement) {
                        statements.add(result);
                    }
                    return result;
                }
            });
    }

    private static boolean hasTable(Connection con, String name) throws Exception {
        // A null type filter matches every kind of table. The name is a case-sensitive pattern, so
        // callers pass "jrun_insts" and "Account" exactly as created.
        ResultSet tables = con.getMetaData().getTables(null, null, name, null);
        boolean found = tables.next();
        tables.close();
        return found;
    }

    private static JdbcDataSource dataSource(String name) {
        JdbcDataSource ds = new JdbcDataSource();
        // Each name gives a separate in-memory database. DB_CLOSE_DELAY=-1 keeps it for the life
        // of the JVM, even after its last connection closes.
        ds.setURL("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        ds.setUser("sa");
        return ds;
    }
}
