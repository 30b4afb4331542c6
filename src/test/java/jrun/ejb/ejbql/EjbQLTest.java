/*
 * Deploys an ejb-jar descriptor from a temporary directory, lets EJBJarMetaData parse and validate
 * its EJB QL, then checks the parsed query trees and the SQL two generator visitors produce from
 * them. Variants of the shipped descriptor are made by replacing the findByCustomer query text, so
 * every variant depends on BY_CUSTOMER matching that text.
 */
package jrun.ejb.ejbql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import jrun.deployment.DeploymentException;
import jrun.ejb.EjbJarBuilder;
import jrun.ejb.metadata.EJBJarMetaData;
import jrun.ejb.metadata.EntityMetaData;

import org.junit.Test;

/**
 * The EJB QL of the test ejb-jar's CMP 2.0 entities, read and initialized the way the container
 * factory does it: the parsed queries, their validation, and the SQL generated from them.
 */
public class EjbQLTest {

    /**
     * Must equal the descriptor's query character for character; otherwise String.replace changes
     * nothing and the unchanged descriptor is deployed.
     */
    static final String BY_CUSTOMER = "SELECT OBJECT(o) FROM PurchaseOrder o WHERE o.customer = ?1";

    /**
     * Writes the descriptor into a fresh temp directory, makes a generated subdirectory that is
     * passed as the metadata's output path, then runs importXML and init in that order and returns
     * the initialized metadata.
     */
    static EJBJarMetaData deploy(String ejbJarXml) throws Exception {
        File dir = Files.createTempDirectory("ejbql").toFile();
        File descriptor = new File(dir, "ejb-jar.xml");
        Files.write(descriptor.toPath(), ejbJarXml.getBytes("UTF-8"));
        File generated = new File(dir, "generated");
        generated.mkdirs();
        // The context loader is swapped only for the deployment and put back in finally, even when
        // deployment throws.
        ClassLoader saved = Thread.currentThread().getContextClassLoader();
        // Parent is the test's own loader, so bean and container classes stay visible alongside
        // anything written to the generated directory.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(
            new URL[] { generated.toURI().toURL() }, EjbQLTest.class.getClassLoader()));
        try {
            EJBJarMetaData jar = new EJBJarMetaData(generated.getPath());
            jar.importXML(descriptor.toURI().toURL());
            jar.init();
            return jar;
        } finally {
            Thread.currentThread().setContextClassLoader(saved);
        }
    }

    /**
     * Generates SQL for one named parsed query with the CMP 2.0 JDBC visitor and collapses each
     * run of whitespace to one space, so assertions do not depend on the generator's layout.
     */
    static String sql(EntityMetaData entity, String method) {
        EjbQLQuery query = (EjbQLQuery) entity.getParsedEJBQLQueries().get(method);
        return ((String) entity.getEjbqlDriver().generate(query, new CMP20JDBCGeneratorVisitor()))
            .replaceAll("\\s+", " ").trim();
    }

    @Test
    public void parsesValidatesAndGeneratesSql() throws Exception {
        EJBJarMetaData jar = deploy(EjbJarBuilder.resource("jrun/ejb/beans/ejb-jar.xml"));
        EntityMetaData order = (EntityMetaData) jar.getEnterpriseBean("PurchaseOrder");

        EjbQLQuery byCustomer = (EjbQLQuery) order.getParsedEJBQLQueries().get("findByCustomer");
        assertEquals("jrun.ejb.beans.PurchaseOrder", byCustomer.getQueryJavaReturnType());
        assertEquals(1, byCustomer.getInputParams().size());
        // toString prints the query in a normalized form, with AS inserted and the WHERE condition
        // parenthesized.
        assertEquals("SELECT OBJECT(o) FROM PurchaseOrder AS o WHERE (o.customer = ?1)",
            byCustomer.toString().replaceAll("\\s+", " ").trim());
        String byCustomerSql = sql(order, "findByCustomer");
        // The positional parameter ?1 must come out as a JDBC ? marker.
        assertTrue(byCustomerSql, byCustomerSql.matches("SELECT .* FROM .* WHERE .*= \\?.*"));

        EjbQLQuery large = (EjbQLQuery) order.getParsedEJBQLQueries().get("findLarge");
        assertTrue(large.hasDistinctResults());
        assertEquals(2, large.getInputParams().size());
        OperatorExpression or = (OperatorExpression) large.getWhereClause().getChildren(1).next();
        assertEquals(NaryOperator.OR, or.getOperator());

        // Select methods are keyed by their ejbSelect name, unlike finders, which are keyed by the
        // home method name.
        EjbQLQuery products = (EjbQLQuery) order.getParsedEJBQLQueries().get("ejbSelectProducts");
        assertEquals("java.lang.String", products.getQueryJavaReturnType());
        String productsSql = sql(order, "ejbSelectProducts");
        assertTrue(productsSql, productsSql.indexOf("LIKE 'p%'") > 0);
        // indexOf equal to lastIndexOf means the quoted Item table name occurs at most once in the
        // statement.
        assertEquals(productsSql, productsSql.indexOf("\"Item\""), productsSql.lastIndexOf("\"Item\""));
        // Spaces are removed first so the IN list matches however the generator spaces it.
        assertTrue(productsSql, productsSql.replaceAll(" ", "").indexOf("IN('pen','ink','paper')") > 0);
        // The second visitor's output is checked the same way; no whitespace normalizing is needed
        // for a count of one substring.
        String objectStoreSql = (String) order.getEjbqlDriver().generate(products, new GreylockGeneratingVisitor());
        assertEquals(objectStoreSql, objectStoreSql.indexOf("\"Item\""), objectStoreSql.lastIndexOf("\"Item\""));
    }

    @Test
    public void generatesMemberOfAnIdentificationVariable() throws Exception {
        // Swaps the finder for a MEMBER OF test on an identification variable rather than a path.
        EJBJarMetaData jar = deploy(EjbJarBuilder.resource("jrun/ejb/beans/ejb-jar.xml").replace(BY_CUSTOMER,
            "SELECT OBJECT(o) FROM PurchaseOrder o, Item i WHERE i MEMBER OF o.items AND i.product = ?1"));
        EntityMetaData order = (EntityMetaData) jar.getEnterpriseBean("PurchaseOrder");
        String sql = sql(order, "findByCustomer");
        // The JDBC form must test the item's key column against a subquery.
        assertTrue(sql, sql.indexOf("\"i\".\"itemId\" IN (SELECT") > 0);
        String objectStoreSql = (String) order.getEjbqlDriver().generate(
            (EjbQLQuery) order.getParsedEJBQLQueries().get("findByCustomer"), new GreylockGeneratingVisitor());
        // The other visitor must do the same with its own key column for Item.
        assertTrue(objectStoreSql, objectStoreSql.indexOf("\"i\".\"Item$JRunID\" IN (SELECT") > 0);
    }

    @Test
    public void rejectsQueriesThatDoNotFitTheBeans() throws Exception {
        String descriptor = EjbJarBuilder.resource("jrun/ejb/beans/ejb-jar.xml");
        // Each query breaks one rule: an unknown field, an unknown schema, an unbound variable, a
        // parameter beyond the finder's one argument, a cut-off condition, navigation through a
        // plain field, and an unterminated string literal.
        String[] broken = {
            "SELECT OBJECT(o) FROM PurchaseOrder o WHERE o.colour = ?1",
            "SELECT OBJECT(o) FROM Nothing o",
            "SELECT OBJECT(x) FROM PurchaseOrder o",
            "SELECT OBJECT(o) FROM PurchaseOrder o WHERE o.customer = ?2",
            "SELECT OBJECT(o) FROM PurchaseOrder o WHERE o.customer =",
            "SELECT OBJECT(o) FROM PurchaseOrder o WHERE o.customer.name = 'x'",
            "SELECT OBJECT(o) FROM PurchaseOrder o WHERE o.customer = 'unterminated",
        };
        // Only DeploymentException counts as rejection; any other exception ends the test as an
        // error.
        for (int i = 0; i < broken.length; i++) {
            try {
                deploy(descriptor.replace(BY_CUSTOMER, broken[i]));
                fail("deployed: " + broken[i]);
            } catch (DeploymentException expected) {
            }
        }
    }
}
