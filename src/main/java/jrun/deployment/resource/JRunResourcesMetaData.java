/*
 * Holds a resources configuration as metadata in five lists: data sources, JMS connection
 * factories, JMS destinations, mail sessions and URL resources. Each kind has add, lookup and
 * remove operations. Each add method only makes this object the child's parent. Each lookup walks
 * its list and returns the first match or null. Each remove finds an entry and calls that entry's
 * own remove(), so removing a name that is not present does nothing.
 */
package jrun.deployment.resource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

public class JRunResourcesMetaData extends XMLMetaData
{
    private List dataSourceMetaData;
    
    private List jmsConnectionFactoryMetaData;

    private List jmsDestinationMetaData;

    private List mailSessionMetaData;

    private List urlResourceMetaData;
    
    public JRunResourcesMetaData()
    {
    	super();
    	
    	// The lists start empty rather than null, so the getters and lookups return empty results
    	// instead of throwing before anything is added.
    	dataSourceMetaData = new ArrayList();
    	jmsConnectionFactoryMetaData = new ArrayList();
    	jmsDestinationMetaData = new ArrayList();
    	mailSessionMetaData = new ArrayList();
    	urlResourceMetaData = new ArrayList();

    	addAcronym("JRun");
        addPackagePrefix("jrun.sql.pool");
    }

    /**
     * Only links the child to this container through setParent; none of the lists is touched here.
     */
    public void addDataSource(DataSourceMetaData dataSourceMetaData)
    {
    	dataSourceMetaData.setParent(this);
    }
    
    public void addJMSConnectionFactory(JmsConnectionFactoryMetaData jmsConnectionFactoryMetaData)
    {
        jmsConnectionFactoryMetaData.setParent(this);
    }

    public void addJMSDestination(JmsDestinationMetaData jmsDestinationMetaData)
    {
        jmsDestinationMetaData.setParent(this);
    }

    public void addMailSession(MailSessionMetaData mailSessionMetaData)
    {
        mailSessionMetaData.setParent(this);
    }

    public void addUrlResource(UrlResourceMetaData urlMetaData)
    {
        urlMetaData.setParent(this);
    }
    
    /**
     * Linear scan that matches the argument case-sensitively against each entry's JNDI name,
     * despite the parameter name. The first match wins and null means none. Every entry needs a
     * non-null JNDI name, since equals is called on it.
     */
    public DataSourceMetaData getDataSourceByName(String dataSourceName)
    {
    	DataSourceMetaData result = null;
    	
    	Iterator iterator = getDataSources();
    	
    	while(iterator.hasNext())
        {
    		DataSourceMetaData dataSourceMetaData = (DataSourceMetaData)iterator.next();
    		
    		if(dataSourceMetaData.getJNDIName().equals(dataSourceName))
            {
    			result = dataSourceMetaData;
            	
    			break;
            }
        }
    	
    	return result;
    }
    
    /**
     * Returns an iterator over the live list, which every data-source lookup walks.
     */
    public Iterator getDataSources()
    {
    	return dataSourceMetaData.iterator();
    }
    
    /**
     * Unlike the other lookups, this one ignores case, so "jms/Queue" finds an entry named
     * "JMS/queue".
     */
    public JmsConnectionFactoryMetaData getJMSConnectionFactoryByJNDIName(String jndiName) 
    {
        JmsConnectionFactoryMetaData result = null;

        Iterator iterator = getJMSConnectionFactories();

        while(iterator.hasNext())
        {
            JmsConnectionFactoryMetaData jmsConnectionFactoryMetaData = (JmsConnectionFactoryMetaData) iterator.next();

            if(jmsConnectionFactoryMetaData.getJNDIName().equalsIgnoreCase(jndiName))
            {
                result = jmsConnectionFactoryMetaData;

                break;
            }
        }

        return result;
    }

    public Iterator getJMSConnectionFactories()
    {
        return jmsConnectionFactoryMetaData.iterator();
    }

    /**
     * Matches on the destination name rather than a JNDI name, case-sensitively.
     */
    public JmsDestinationMetaData getJMSDestinationByName(String destinationName) 
    {
        JmsDestinationMetaData result = null;

        Iterator iterator = getJMSDestinations();

        while(iterator.hasNext())
        {
            JmsDestinationMetaData jmsDestinationMetaData = (JmsDestinationMetaData) iterator.next();

            if(jmsDestinationMetaData.getDestinationName().equals(destinationName))
            {
                result = jmsDestinationMetaData;

                break;
            }
        }

        return result;
    }

    public Iterator getJMSDestinations()
    {
        return jmsDestinationMetaData.iterator();
    }

    /**
     * Matches the argument against each mail session's JNDI name, case-sensitively, returning the
     * first hit or null.
     */
    public MailSessionMetaData getMailSessionByName(String mailSessionName) 
    {
        MailSessionMetaData result = null;

        Iterator iterator = getMailSessions();

        while(iterator.hasNext())
        {
            MailSessionMetaData mailSessionMetaData = (MailSessionMetaData) iterator.next();

            if(mailSessionMetaData.getJNDIName().equals(mailSessionName))
            {
                result = mailSessionMetaData;

                break;
            }
        }

        return result;
    }
    
    /**
     * URL resources expose getJndiName rather than getJNDIName, and the match is case-sensitive.
     */
    public UrlResourceMetaData getUrlResourceByName(String jndiName)
    {
    	UrlResourceMetaData result = null;
    	
    	Iterator iterator = getUrlResources();
    	
    	while(iterator.hasNext())
        {
    		UrlResourceMetaData urlResourceMetaData = (UrlResourceMetaData)iterator.next();
    		
    		if(urlResourceMetaData.getJndiName().equals(jndiName))
            {
    			result = urlResourceMetaData;
            	
    			break;
            }
        }
    	
    	return result;
    }
    
    public Iterator getMailSessions()
    {
        return mailSessionMetaData.iterator();
    }
    
    public Iterator getUrlResources()
    {
    	return urlResourceMetaData.iterator();
    }

    /**
     * Removes only the first data source whose JNDI name matches, and is a no-op when there is no
     * match.
     */
    public void removeDataSource(String dataSourceName)
    {
        DataSourceMetaData dataSourceMetaData = getDataSourceByName(dataSourceName);

        if(dataSourceMetaData != null)
        {
        	dataSourceMetaData.remove();
        }
    }

    /**
     * Because the lookup ignores case, "JMS/CF" also removes an entry named "jms/cf".
     */
    public void removeJMSConnectionFactory(String jndiName)
    {
        JmsConnectionFactoryMetaData jmsConnectionFactoryMetaData = 
            getJMSConnectionFactoryByJNDIName(jndiName);

        if(jmsConnectionFactoryMetaData != null)
        {
        	jmsConnectionFactoryMetaData.remove();
        }
    }
    
    public void removeJMSDestination(String jmsDestinationName)
    {
        JmsDestinationMetaData jmsDestinationMetaData = getJMSDestinationByName(jmsDestinationName);

        if(jmsDestinationMetaData != null)
        {
        	jmsDestinationMetaData.remove();
        }
    }
    
    public void removeMailSession(String mailSessionName)
    {
        MailSessionMetaData mailSessionMetaData = getMailSessionByName(mailSessionName);

        if(mailSessionMetaData != null)
        {
        	mailSessionMetaData.remove();
        }
    }
    
    /**
     * Unlike the other remove methods, this one takes the entry itself rather than a name, and a
     * null argument is ignored.
     */
    public void removeUrlResource(UrlResourceMetaData urlResourceMetaData)
    {
        if(urlResourceMetaData != null)
        {
        	urlResourceMetaData.remove();
        }
    }
}
