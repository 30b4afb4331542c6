/*
 * Creates a JRunNamingContext from the environment, name and parent context when the object is
 * null or a String. For a String, the text after its last colon is parsed with that context's own
 * parser, and if the first two components are empty, the third becomes the provider URL.
 */
package jrun.naming.java;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.spi.ObjectFactory;

import jrun.naming.JRunNamingContext;

public class javaURLContextFactory implements ObjectFactory
{
	public Object getObjectInstance(Object obj, Name name, Context nameCtx,
		Hashtable env)
	throws Exception
	{
		JRunNamingContext jrunCtx = null;

		if (obj == null || obj instanceof String)
		{
			try
			{
				jrunCtx = new JRunNamingContext(env, name, null,
					(JRunNamingContext)nameCtx);
			}
			catch (Exception e)
			{
			}

			if (obj instanceof String)
			{
				String url = (String)obj;
				NameParser parser = jrunCtx.getNameParser(name);
				Name n = parser.parse(url.substring(url.lastIndexOf(":")+1));
				if (n.size() >= 3 && n.get(0).toString().equals("") &&
					n.get(1).toString().equals(""))
					jrunCtx.addToEnvironment(Context.PROVIDER_URL, n.get(2));
			}
		}

		// Null for any other object type, or if construction threw.
		return jrunCtx;

	} // getObjectInstance
} // javaURLContextFactory
