/*
 * Holds one login module line: class name, control flag and options map. It converts between the
 * text line written by write and Properties. In the Properties form, the keys 'name' and 'flag'
 * carry the class and flag, and every other key is an option. equals compares class, flag and
 * options, and DomainMetaData relies on it to reject duplicate modules.
 */
package jrun.security.metadata;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import jrun.security.JRunSecurityException;

import solberel.util.RB;

/**
 * The LoginModuleMetaData is a serialized representation 
 * of a loginModule configuration entry from a AuthConfig file.
 * The class only contains the LoginModule data, 
 * not the entire configuration entry. 
 */
public class LoginModuleMetaData {

	private String moduleClass;
	private String flag;
	private Map options;

	public  LoginModuleMetaData (String moduleClass, String flag, Map options) {
		this.moduleClass = moduleClass;
		this.flag = flag;
		this.options = options;
	}

	/**
	 * All three fields stay null here; write, equals and createLoginModuleProperties read them.
	 */
	public LoginModuleMetaData() {
	}

	public String getModuleClass() {
		return moduleClass;
	}

	public String getFlag() {
		return flag;
	}

	public Map getOptions() {
		return options;
	}

	public void write (PrintWriter writer) {
		
		writer.print(moduleClass);
		writer.print(" " + flag);
		// Options follow in the map's iteration order. For example, class Cls, flag required and
		// option debug=true give the line Cls required debug="true";
		for(Iterator iterator = options.keySet().iterator(); iterator.hasNext();) {
			String key = (String)iterator.next();
			String value = (String)options.get(key);
			writer.print(" " + key + "=\"" + value + "\"");
			}
		writer.println(";");
	}

	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		if((obj == null) || (getClass() != obj.getClass()))
			return false;

		LoginModuleMetaData md = (LoginModuleMetaData)obj;
		// The flag comparison is case-sensitive, so 'REQUIRED' and 'required' differ even though
		// the parser accepts both.
		if (	(moduleClass.equals(md.getModuleClass())) &&
			(flag.equals(md.getFlag())) &&
			(optionsMatch((HashMap)md.getOptions()))
		)
			return true;
		else
			return false;
	}
	
	// compares the given options with this module's options key by key
	private boolean optionsMatch(HashMap compareOptions) {
		// Equal sizes, plus every key of the other map being present here with an equal value,
		// means both maps hold the same entries; {a=1} against {a=2} fails on the value.
		if (options.size() == compareOptions.size()) {
			Iterator iterator = compareOptions.keySet().iterator();
			while(iterator.hasNext()) {
				String key = (String)iterator.next();
				String value = (String)compareOptions.get(key);
				if (options.containsKey(key)) {
					if (!options.get(key).equals(value))
						return false;
				} else
					return false;
			}
		} else
			return false;
		return true;
	}
	
	public static LoginModuleMetaData createLoginModuleMetaData(Properties loginModule) throws JRunSecurityException {
		
		// getProperty also consults the Properties defaults, while keys() below lists only keys
		// stored directly.
		String name = loginModule.getProperty("name");
		String flag = loginModule.getProperty("flag");
		if (name != null && flag != null) {
			HashMap options = new HashMap();
			Enumeration myEnum = loginModule.keys();
			while (myEnum.hasMoreElements()) {
				String optionName = (String) myEnum.nextElement();
				//skip name, flag
				if (!(optionName.equalsIgnoreCase("name") || optionName.equalsIgnoreCase("flag"))) 
					options.put(optionName, loginModule.getProperty(optionName));
			}
			return new LoginModuleMetaData(name, flag, options);
		}
		else
			throw new JRunSecurityException(RB.getString(LoginModuleMetaData.class, "LoginModuleMetaData.PropertiesRequired"));
	}

	public Properties createLoginModuleProperties () {
		
		Properties properties = new Properties();
		properties.put(
			"name",
			getModuleClass()
		);
		properties.put(
			"flag",
			getFlag()
		);
		// Options are copied after name and flag, so an option keyed exactly 'name' or 'flag'
		// replaces that entry.
		properties.putAll(getOptions());
		return properties;
	}

}
