package solberel.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.ejb.ObjectNotFoundException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import jrun.deployment.Modules;

import solberel.kernel.TestServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * A CMP 2.0 entity bean whose jar names the object store as its store manager, deployed into a
 * running server: its instances are stored, found and removed in the default data source.
 */
public class GreylockStoreManagerTest {

    @Test
    public void entityBeanIsStoredFoundAndRemovedByTheObjectStore() throws Exception {
        TestServer.start();
        File jar = new File(Modules.deployFolder(), "notes.jar");
        try {
            Modules.archive(jar, Modules.join(Modules.classes("", new Class[] {Note.class, NoteHome.class, NoteBean.class}),
                new Object[] {"META-INF/ejb-jar.xml", "<ejb-jar><enterprise-beans><entity><ejb-name>Note</ejb-name>"
                    + "<home>solberel.persistence.NoteHome</home><remote>solberel.persistence.Note</remote>"
                    + "<ejb-class>solberel.persistence.NoteBean</ejb-class><persistence-type>Container</persistence-type>"
                    + "<prim-key-class>java.lang.Integer</prim-key-class><reentrant>False</reentrant>"
                    + "<cmp-version>2.x</cmp-version><abstract-schema-name>Note</abstract-schema-name>"
                    + "<cmp-field><field-name>id</field-name></cmp-field><cmp-field><field-name>text</field-name></cmp-field>"
                    + "<primkey-field>id</primkey-field></entity></enterprise-beans></ejb-jar>",
                "META-INF/jrun-ejb-jar.xml", "<jrun-ejb-jar><ejb-container>"
                    + "<cmp20-store-manager>solberel.persistence.GreylockStoreManager</cmp20-store-manager>"
                    + "</ejb-container></jrun-ejb-jar>"}));
            Properties environment = new Properties();
            FileInputStream in = new FileInputStream(new File(Modules.deployFolder(), "SERVER-INF/jndi.properties"));
            environment.load(in);
            in.close();
            Context context = new InitialContext(environment);
            Object bound = null;
            for (long end = System.currentTimeMillis() + Modules.TIMEOUT; bound == null; Thread.sleep(500)) {
                try {
                    bound = context.lookup("Note");
                } catch (NamingException e) {
                    if (System.currentTimeMillis() > end)
                        throw e;
                }
            }
            NoteHome home = (NoteHome) PortableRemoteObject.narrow(bound, NoteHome.class);

            home.create(new Integer(1), "O'Brien's note");
            assertEquals("O'Brien's note", home.findByPrimaryKey(new Integer(1)).getText());
            home.remove(new Integer(1));
            try {
                home.findByPrimaryKey(new Integer(1));
                fail();
            } catch (ObjectNotFoundException expected) {
            }
        } finally {
            jar.delete();
        }
    }
}
