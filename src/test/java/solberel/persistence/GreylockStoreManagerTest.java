/*
 * Starts the test server, writes an ejb jar and a war for the Note bean into its deploy folder,
 * and waits for the servlet at /notes/note to answer with the stored text. The jar's
 * jrun-ejb-jar.xml names GreylockStoreManager as the CMP 2.0 store manager, so every create, find
 * and remove in the servlet goes through it. Both archives are deleted afterwards whatever the
 * result.
 */
package solberel.persistence;

import java.io.File;

import jrun.deployment.Modules;

import solberel.kernel.TestServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A CMP 2.0 entity bean whose jar names the object store as its store manager, deployed into a
 * running server: a servlet stores an instance, finds it and removes it, in the default data
 * source.
 */
public class GreylockStoreManagerTest {

    @Test
    public void entityBeanIsStoredFoundAndRemovedByTheObjectStore() throws Exception {
        TestServer.start();
        File jar = new File(Modules.deployFolder(), "notes.jar");
        File war = new File(Modules.deployFolder(), "notes.war");
        // The bean's classes go into the jar at its root and into the war under WEB-INF/classes,
        // so the war's servlet has Note and NoteHome on its own class path.
        Class[] bean = {Note.class, NoteHome.class, NoteBean.class};
        try {
            // Declares Note as a container-managed 2.x entity with an Integer primary key in field
            // id and persistent fields id and text, matching NoteBean's abstract accessors.
            Modules.archive(jar, Modules.join(Modules.classes("", bean), new Object[] {
                "META-INF/ejb-jar.xml", "<ejb-jar><enterprise-beans><entity><ejb-name>Note</ejb-name>"
                    + "<home>solberel.persistence.NoteHome</home><remote>solberel.persistence.Note</remote>"
                    + "<ejb-class>solberel.persistence.NoteBean</ejb-class><persistence-type>Container</persistence-type>"
                    + "<prim-key-class>java.lang.Integer</prim-key-class><reentrant>False</reentrant>"
                    + "<cmp-version>2.x</cmp-version><abstract-schema-name>Note</abstract-schema-name>"
                    + "<cmp-field><field-name>id</field-name></cmp-field><cmp-field><field-name>text</field-name></cmp-field>"
                    + "<primkey-field>id</primkey-field></entity></enterprise-beans></ejb-jar>",
                "META-INF/jrun-ejb-jar.xml", "<jrun-ejb-jar><ejb-container>"
                    + "<cmp20-store-manager>solberel.persistence.GreylockStoreManager</cmp20-store-manager>"
                    + "</ejb-container></jrun-ejb-jar>"}));
            Modules.archive(war, Modules.join(Modules.classes("WEB-INF/classes/", new Class[] {NoteServlet.class}),
                Modules.join(Modules.classes("WEB-INF/classes/", bean), new Object[] {
                "WEB-INF/web.xml", "<web-app><servlet><servlet-name>note</servlet-name><servlet-class>"
                    + "solberel.persistence.NoteServlet</servlet-class></servlet><servlet-mapping><servlet-name>note"
                    + "</servlet-name><url-pattern>/note</url-pattern></servlet-mapping></web-app>"})));
            // The text is sent URL-encoded as O%27Brien; the servlet prints it only after the note
            // was removed and could no longer be found.
            assertEquals("O'Brien", Modules.await("/notes/note?id=1&text=O%27Brien", "O'Brien"));
        } finally {
            // Deleted in finally so a failed run does not leave the modules in the deploy folder
            // for later tests.
            war.delete();
            jar.delete();
        }
    }
}
