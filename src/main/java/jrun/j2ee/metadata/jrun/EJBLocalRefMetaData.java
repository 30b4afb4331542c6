package jrun.j2ee.metadata.jrun;

/**
 * The JNDI name that an EJB local reference of the same ref name resolves to.
 */
public class EJBLocalRefMetaData extends EJBRefMetaData {
}
