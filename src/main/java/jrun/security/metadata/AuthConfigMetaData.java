/*
 * Holds the domains of a login configuration file as an ordered list of DomainMetaData.
 * importDocument hands the file to AuthConfigParser, which calls addDomainMetaData back for each
 * entry it parses. exportDocument writes every domain in list order, followed by a blank line,
 * replacing the file's contents. The duplicate and missing checks use DomainMetaData equality,
 * while getDomainByName matches by name.
 */
package jrun.security.metadata;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jrun.security.JRunSecurityException;

import solberel.util.RB;

/**
 * The AuthConfigMetaData is a set of DomainMetaData
 * objects which represent the loginModules config file
 * 
 */
public class AuthConfigMetaData {

	private List domains = new ArrayList();
	private File file;


	public AuthConfigMetaData () {
		// With no argument the path comes from the java.security.auth.login.config system
		// property; new File throws NullPointerException when that property is unset.
		this(new File(
			System.getProperty("java.security.auth.login.config")
		));
	}

	public AuthConfigMetaData (File file) {
		setFile(file);
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void importDocument()
		throws FileNotFoundException, IOException, JRunSecurityException
	{ 
		BufferedReader r = new BufferedReader(new FileReader(file));
		AuthConfigParser parser = new AuthConfigParser();
		// The parser adds domains to this object as it reads, so domains already held stay, and an
		// entry whose name is already held makes the parse fail.
		parser.getConfiguration(r, this);
		r.close();
	}

	public void exportDocument()
		throws JRunSecurityException
	{
		try {
			// FileWriter truncates the file, so afterwards it holds exactly the current domain
			// list; an IOException becomes a JRunSecurityException carrying its message.
			PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
			for(Iterator iterator = domains.iterator(); iterator.hasNext();) {
				DomainMetaData application = (DomainMetaData)iterator.next();
				application.write(writer);
				writer.println();
			}
			writer.flush();
			writer.close();
		} catch(IOException ioe) {
			throw new JRunSecurityException(RB.getString(this, "AuthConfigMetaData.exportDocumentFailed", ioe.getLocalizedMessage()));
		}
	}

	public void addDomainMetaData(DomainMetaData domainMetaData)
		throws JRunSecurityException
	{
		// DomainMetaData does not override equals, so this finds only the same instance; a
		// different domain object with an existing name is not rejected here.
		int index = domains.indexOf(domainMetaData);
		if(index != -1)
			throw new JRunSecurityException(RB.getString(this, "AuthConfigMetaData.DomainExists"));
		domains.add(domainMetaData);
	}

	public void removeDomainMetaData(DomainMetaData domainMetaData)
		throws JRunSecurityException
	{
		int index = domains.indexOf(domainMetaData);
		if(index == -1)
			throw new JRunSecurityException(RB.getString(this, "AuthConfigMetaData.DomainNotExist"));
		domains.remove(domainMetaData);
	}

	public Iterator getDomains() {
		return domains.iterator();
	}

	public DomainMetaData getDomainByName(String name) {
		for (Iterator it = domains.iterator() ; it.hasNext() ; ) {
			DomainMetaData domainMetaData = (DomainMetaData)it.next();
			if (domainMetaData.getName().equals(name))
				return domainMetaData;
		}
		return null;
	}
}
