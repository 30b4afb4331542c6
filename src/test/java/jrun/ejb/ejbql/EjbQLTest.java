package jrun.ejb.ejbql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import jrun.deployment.DeploymentException;
import jrun.ejb.EjbJarBuilder;
import jrun.ejb.metadata.EJBJarMetaData;
import jrun.ejb.metadata.EntityMetaData;

import org.junit.Test;

/**
 * EJB QL of two CMP 2.0 entities with a relationship, read from an ejb-jar built by the test:
 * the parser's tree, the validation, and the SQL the generator makes of it.
 */
public class EjbQLTest {

    static final String ORDER_BEAN =
        "package test.cmp;\n"
        + "import java.util.Collection;\n"
        + "import javax.ejb.*;\n"
        + "public abstract class PurchaseOrderBean implements EntityBean {\n"
        + "  public abstract Integer getOrderId();\n"
        + "  public abstract void setOrderId(Integer id);\n"
        + "  public abstract String getCustomer();\n"
        + "  public abstract void setCustomer(String customer);\n"
        + "  public abstract double getTotal();\n"
        + "  public abstract void setTotal(double total);\n"
        + "  public abstract Collection getItems();\n"
        + "  public abstract void setItems(Collection items);\n"
        + "  public abstract Collection ejbSelectProducts(String customer) throws FinderException;\n"
        + "  public Collection ejbHomeProducts(String customer) throws FinderException { return ejbSelectProducts(customer); }\n"
        + "  public Integer ejbCreate(Integer id, String customer, double total) throws CreateException {\n"
        + "    setOrderId(id); setCustomer(customer); setTotal(total); return null; }\n"
        + "  public void ejbPostCreate(Integer id, String customer, double total) {}\n"
        + "  public void setEntityContext(EntityContext c) {}\n"
        + "  public void unsetEntityContext() {}\n"
        + "  public void ejbActivate() {}\n"
        + "  public void ejbPassivate() {}\n"
        + "  public void ejbLoad() {}\n"
        + "  public void ejbStore() {}\n"
        + "  public void ejbRemove() {}\n"
        + "}\n";

    static final String ORDER =
        "package test.cmp;\n"
        + "import java.util.Collection;\n"
        + "public interface PurchaseOrder extends javax.ejb.EJBLocalObject {\n"
        + "  String getCustomer();\n"
        + "  double getTotal();\n"
        + "  Collection getItems();\n"
        + "  void setItems(Collection items);\n"
        + "}\n";

    static final String ORDER_HOME =
        "package test.cmp;\n"
        + "import java.util.Collection;\n"
        + "import javax.ejb.*;\n"
        + "public interface PurchaseOrderHome extends EJBLocalHome {\n"
        + "  PurchaseOrder create(Integer id, String customer, double total) throws CreateException;\n"
        + "  PurchaseOrder findByPrimaryKey(Integer id) throws FinderException;\n"
        + "  Collection findByCustomer(String customer) throws FinderException;\n"
        + "  Collection findLarge(double total, int quantity) throws FinderException;\n"
        + "  Collection products(String customer) throws FinderException;\n"
        + "}\n";

    static final String ITEM_BEAN =
        "package test.cmp;\n"
        + "import javax.ejb.*;\n"
        + "public abstract class ItemBean implements EntityBean {\n"
        + "  public abstract Integer getItemId();\n"
        + "  public abstract void setItemId(Integer id);\n"
        + "  public abstract String getProduct();\n"
        + "  public abstract void setProduct(String product);\n"
        + "  public abstract int getQuantity();\n"
        + "  public abstract void setQuantity(int quantity);\n"
        + "  public abstract PurchaseOrder getOrder();\n"
        + "  public abstract void setOrder(PurchaseOrder order);\n"
        + "  public Integer ejbCreate(Integer id, String product, int quantity) throws CreateException {\n"
        + "    setItemId(id); setProduct(product); setQuantity(quantity); return null; }\n"
        + "  public void ejbPostCreate(Integer id, String product, int quantity) {}\n"
        + "  public void setEntityContext(EntityContext c) {}\n"
        + "  public void unsetEntityContext() {}\n"
        + "  public void ejbActivate() {}\n"
        + "  public void ejbPassivate() {}\n"
        + "  public void ejbLoad() {}\n"
        + "  public void ejbStore() {}\n"
        + "  public void ejbRemove() {}\n"
        + "}\n";

    static final String ITEM =
        "package test.cmp;\n"
        + "public interface Item extends javax.ejb.EJBLocalObject {\n"
        + "  String getProduct();\n"
        + "  int getQuantity();\n"
        + "  PurchaseOrder getOrder();\n"
        + "  void setOrder(PurchaseOrder order);\n"
        + "}\n";

    static final String ITEM_HOME =
        "package test.cmp;\n"
        + "import javax.ejb.*;\n"
        + "public interface ItemHome extends EJBLocalHome {\n"
        + "  Item create(Integer id, String product, int quantity) throws CreateException;\n"
        + "  Item findByPrimaryKey(Integer id) throws FinderException;\n"
        + "}\n";

    static String entity(String name, String schema, String pk, String fields, String queries) {
        return "<entity><ejb-name>" + name + "</ejb-name>"
            + "<local-home>test.cmp." + name + "Home</local-home><local>test.cmp." + name + "</local>"
            + "<ejb-class>test.cmp." + name + "Bean</ejb-class><persistence-type>Container</persistence-type>"
            + "<prim-key-class>java.lang.Integer</prim-key-class><reentrant>False</reentrant>"
            + "<cmp-version>2.x</cmp-version><abstract-schema-name>" + schema + "</abstract-schema-name>"
            + fields + "<primkey-field>" + pk + "</primkey-field>" + queries + "</entity>";
    }

    static String field(String name) {
        return "<cmp-field><field-name>" + name + "</field-name></cmp-field>";
    }

    static String query(String method, String params, String ejbql) {
        String methodParams = "";
        String[] types = params.length() == 0 ? new String[0] : params.split(",");
        for (int i = 0; i < types.length; i++)
            methodParams += "<method-param>" + types[i] + "</method-param>";
        return "<query><query-method><method-name>" + method + "</method-name><method-params>"
            + methodParams + "</method-params></query-method><ejb-ql>" + ejbql + "</ejb-ql></query>";
    }

    static String ejbJar(String orderQueries) {
        return "<?xml version=\"1.0\"?>\n"
            + "<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN\""
            + " \"http://java.sun.com/dtd/ejb-jar_2_0.dtd\">\n"
            + "<ejb-jar><enterprise-beans>"
            + entity("PurchaseOrder", "PurchaseOrder", "orderId",
                field("orderId") + field("customer") + field("total"), orderQueries)
            + entity("Item", "Item", "itemId", field("itemId") + field("product") + field("quantity"), "")
            + "</enterprise-beans><relationships><ejb-relation><ejb-relation-name>OrderItems</ejb-relation-name>"
            + "<ejb-relationship-role><ejb-relationship-role-name>order-has-items</ejb-relationship-role-name>"
            + "<multiplicity>One</multiplicity><relationship-role-source><ejb-name>PurchaseOrder</ejb-name>"
            + "</relationship-role-source><cmr-field><cmr-field-name>items</cmr-field-name>"
            + "<cmr-field-type>java.util.Collection</cmr-field-type></cmr-field></ejb-relationship-role>"
            + "<ejb-relationship-role><ejb-relationship-role-name>item-in-order</ejb-relationship-role-name>"
            + "<multiplicity>Many</multiplicity><cascade-delete/><relationship-role-source><ejb-name>Item</ejb-name>"
            + "</relationship-role-source><cmr-field><cmr-field-name>order</cmr-field-name></cmr-field>"
            + "</ejb-relationship-role></ejb-relation></relationships></ejb-jar>\n";
    }

    static final String QUERIES =
        query("findByCustomer", "java.lang.String", "SELECT OBJECT(o) FROM PurchaseOrder o WHERE o.customer = ?1")
        + query("findLarge", "double,int",
            "SELECT DISTINCT OBJECT(o) FROM PurchaseOrder AS o, IN(o.items) i"
            + " WHERE (o.total + 1) * 2 &gt;= ?1 AND NOT i.quantity BETWEEN 1 AND ?2 OR o.items IS EMPTY")
        + query("ejbSelectProducts", "java.lang.String",
            "select i.product from PurchaseOrder o, in (o.items) as i"
            + " where o.customer like 'A''%' and i.product in ('pen', 'ink') and i.order.customer = ?1");

    /**
     * Reads and initializes the descriptor the way the EJB container factory does, with the
     * jar's classes on the context class loader.
     */
    static EJBJarMetaData deploy(String ejbJarXml) throws Exception {
        File dir = Files.createTempDirectory("ejbql").toFile();
        ClassLoader loader = new EjbJarBuilder(dir)
            .source("test.cmp.PurchaseOrderBean", ORDER_BEAN).source("test.cmp.PurchaseOrder", ORDER)
            .source("test.cmp.PurchaseOrderHome", ORDER_HOME).source("test.cmp.ItemBean", ITEM_BEAN)
            .source("test.cmp.Item", ITEM).source("test.cmp.ItemHome", ITEM_HOME)
            .resource("META-INF/ejb-jar.xml", ejbJarXml).loader();
        ClassLoader saved = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(new java.net.URLClassLoader(
            new java.net.URL[] { new File(dir, "generated/").toURI().toURL() }, loader));
        try {
            EJBJarMetaData jar = new EJBJarMetaData(new File(dir, "generated").getPath());
            jar.importXML(loader.getResource("META-INF/ejb-jar.xml"));
            jar.init();
            return jar;
        } finally {
            Thread.currentThread().setContextClassLoader(saved);
        }
    }

    static String sql(EntityMetaData entity, String method) {
        EjbQLQuery query = (EjbQLQuery) entity.getParsedEJBQLQueries().get(method);
        return ((String) entity.getEjbqlDriver().generate(query, new CMP20JDBCGeneratorVisitor()))
            .replaceAll("\\s+", " ").trim();
    }

    @Test
    public void parsesValidatesAndGeneratesSql() throws Exception {
        EJBJarMetaData jar = deploy(ejbJar(QUERIES));
        EntityMetaData order = (EntityMetaData) jar.getEnterpriseBean("PurchaseOrder");

        EjbQLQuery byCustomer = (EjbQLQuery) order.getParsedEJBQLQueries().get("findByCustomer");
        assertEquals("test.cmp.PurchaseOrder", byCustomer.getQueryJavaReturnType());
        assertEquals(1, byCustomer.getInputParams().size());
        assertEquals("SELECT OBJECT(o) FROM PurchaseOrder o WHERE o.customer = ?1", byCustomer.toString().replaceAll("\\s+", " ").trim());
        String byCustomerSql = sql(order, "findByCustomer");
        assertTrue(byCustomerSql, byCustomerSql.matches("SELECT \\w+\\.\\w+ FROM \\w+ \\w+ WHERE \\(?\\w+\\.\\w+ = \\?\\)?"));

        EjbQLQuery large = (EjbQLQuery) order.getParsedEJBQLQueries().get("findLarge");
        assertTrue(large.hasDistinctResults());
        assertEquals(2, large.getInputParams().size());
        WhereClause where = large.getWhereClause();
        OperatorExpression or = (OperatorExpression) where.getChildren(1).next();
        assertEquals(NaryOperator.OR, or.getOperator());

        EjbQLQuery products = (EjbQLQuery) order.getParsedEJBQLQueries().get("ejbSelectProducts");
        assertEquals("java.lang.String", products.getQueryJavaReturnType());
        String productsSql = sql(order, "ejbSelectProducts");
        assertTrue(productsSql, productsSql.indexOf("LIKE 'A''%'") > 0);
        assertTrue(productsSql, productsSql.indexOf("IN ('pen', 'ink')") > 0 || productsSql.indexOf("IN ('pen','ink')") > 0);
    }

    @Test
    public void rejectsQueriesThatDoNotFitTheBeans() throws Exception {
        String[] broken = {
            "SELECT OBJECT(o) FROM PurchaseOrder o WHERE o.colour = ?1",
            "SELECT OBJECT(o) FROM Nothing o",
            "SELECT OBJECT(x) FROM PurchaseOrder o",
            "SELECT OBJECT(o) FROM PurchaseOrder o WHERE o.customer = ?2",
            "SELECT OBJECT(o) FROM PurchaseOrder o WHERE o.customer =",
            "SELECT OBJECT(o) FROM PurchaseOrder o WHERE o.customer.name = 'x'",
        };
        for (int i = 0; i < broken.length; i++) {
            try {
                deploy(ejbJar(query("findByCustomer", "java.lang.String", broken[i])));
                fail("deployed: " + broken[i]);
            } catch (DeploymentException expected) {
            }
        }
    }
}
