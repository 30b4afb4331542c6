/*
 * Reuses the shared J2EE env-entry metadata unchanged under the EJB package.
 */
package jrun.ejb.metadata;

public class EnvEntryMetaData extends jrun.j2ee.metadata.EnvEntryMetaData {

}
