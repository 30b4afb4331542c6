package jrun.jms;

import javax.jms.JMSException;

import solberel.util.RB;

public class JMSAdminHelper {
  
  /**
   * Get the full destination vendorName as dictated by the value of 'name'
   * and 'isQueue'
   * @see getDestJndiName(String, boolean, String)
   *
   * @param  name       Destination's name
   * @param  isQueue    Destination type
   * @return destination name under the "jms" context
   */ 
  public static String getDestinationJndiName(String name,
                                            boolean isQueue) {

    return getDestJndiName(name, isQueue, "jms"); 
  }

  /**
   * Get the full destination vendorName as dictated by the value of 'name'
   * and 'isQueue'
   * @see getDestJndiName(String, boolean, String)
   *
   * @param  name       Destination's name
   * @param  isQueue    Destination type
   * @return destination name under the "jms_provider" context
   */
  public static String getProviderDestinationName(String name,
                                                boolean isQueue) {

    return getDestJndiName(name, isQueue, "jms_provider");
  }

  /**
   * Construct destination vendorName as follows:
   * contextName/queue/name if 'isQueue' is true
   * contextName/topic/name if 'isQueue' is false
   *
   * @param  name          Destination's name
   * @param  isQueue       Destination type
   * @param  contextName   Context (i.e., jms or jms_provider), or null for none
   * @return destination vendorName
   */
  public static String getDestJndiName(String name,
                                       boolean isQueue,
                                       String contextName) {

    // Returns null when name is null. With isQueue true and context "jms", "orders" becomes
    // "jms/queue/orders" and "jms/queue/orders" stays as it is.
    String _finalName = null;
    String _name = null;

    if(name != null) {
      // While creating new destinations user may enter a vendorName
      // with the prefix "jms/" which is a jrun specific one. Hence
      // if prefix is present it needs to be stripped off
      if(name.startsWith("jms/")) {
        _name = name.substring(4, name.length());
      }
      else if(name.startsWith(contextName + "/")) {
        _name = name.substring(contextName.length() + 1);
      }
      else {
        _name = name;
      }

      // The type prefix is added only when absent, so feeding an already built name back in does
      // not double it.
      if(isQueue) {
        if(!_name.startsWith("queue/")) {
          _name = "queue/" + _name;
	}
      }
      else {
	if(!_name.startsWith("topic/")) {
          _name = "topic/" + _name;
        }
      }

      if(contextName != null) {
        _finalName = contextName + "/" + _name;
      }
      else {
        _finalName = _name;
      }
    }

    return _finalName;
  }

  /**
   * Remove vendor specific prefix and "queue/" or "topic/"
   *
   * @param  name  Destination vendorName
   * @return distinguished name
   */
  public static String getStrippedDistName(String name) {

    String _strippedName = null;

    // The longer "jms_provider/" prefix is tested before "jms/"; "queue/" and "topic/" are both
    // six characters, which is why the fixed 6 works below. A null name throws.
    if(name.startsWith("jms_provider/")) {
      _strippedName = name.substring("jms_provider".length() + 1, name.length());
    }
    else if (name.startsWith("jms/")) {
      _strippedName = name.substring("jms".length() + 1, name.length());
    }
    else {
      _strippedName = name;
    }

    // Only one type prefix is removed: "jms/queue/x" gives "x".
    if(_strippedName.startsWith("queue/") ||
       _strippedName.startsWith("topic/"))   {
      _strippedName = _strippedName.substring(6, _strippedName.length());
    }
    return _strippedName;
  }

  /** 
   * Use the provider class of the connectionfactory (which is a java string
   * and is passed in) to derive the connectionfactory type as an integer.
   *
   * @param  type  Connectionfactory type
   * @return int   Connectionfactory type as integer
   */ 
  public static int getConnectionFactoryTypeAsInt(String type)
    throws JMSException {

    // Types are matched exactly and case-sensitively, 1 to 4 for queue, topic, XA queue and XA
    // topic; any other value, null included, throws.
    int _type = -1;

    if("javax.jms.QueueConnectionFactory".equals(type)) {
      _type = 1;
    }
    else if("javax.jms.TopicConnectionFactory".equals(type)) {
      _type = 2;
    }
    else if("javax.jms.XAQueueConnectionFactory".equals(type)) {
      _type = 3;
    }
    else if("javax.jms.XATopicConnectionFactory".equals(type)) {
      _type = 4;
    }
    else {
      throw new JMSException(RB.getString(
                               JMSAdminHelper.class
                             , "JMSAdminHelper.InvalidConnectionfactoryType"
                             , type));
    }

    return _type;
  }
}
