/*
 * Describes the JMS destination of a message-driven bean: its name, whether it is a queue or a
 * topic, and its subscription durability. init derives a JNDI name from the destination name
 * through JMSAdminHelper, and setDestinationJndiName lets callers replace or clear that name.
 */
package jrun.ejb.metadata;

import jrun.jms.JMSAdminHelper;

import solberel.xml.XMLMetaData;

public class MessageDrivenDestinationMetaData extends XMLMetaData {

    public static final String QUEUE = "javax.jms.Queue";
    public static final String TOPIC = "javax.jms.Topic";
    private static final String[] destinationType_values = new String[]{QUEUE, TOPIC};

    private static final String DURABLE = "Durable";
    private static final String NONDURABLE = "NonDurable";
    private static final String[] subscriptionDurability_values = new String[]{DURABLE, NONDURABLE};

    private String destinationName;
    private String destinationType;
    private String subscriptionDurability;

    /**
     * Transient, so default serialization leaves it out; it stays null until init or
     * setDestinationJndiName sets it.
     */
    transient private String destinationJndiName;

    public MessageDrivenDestinationMetaData() {
    }

    public void init() {
        // With no destination name, init leaves the JNDI name as it was.
        if (destinationName != null) {
            destinationJndiName = JMSAdminHelper.getDestinationJndiName(destinationName, isQueue());
        }
    }
    
    public String getDestinationJndiName() {
        return destinationJndiName;
    }
    
    public String getDestinationName() {
        return destinationName;
    }

    public void setDestinationJndiName(String jndiNme) {
        destinationJndiName = jndiNme;
    }
    
    public void setDestinationName(String name) {
        destinationName = name;
    }
    
    public String getDestinationType() {
        return destinationType;
    }

    public String getSubscriptionDurability() {
        return subscriptionDurability;
    }

    public boolean isDurable() {
        return DURABLE.equalsIgnoreCase(subscriptionDurability);
    }

    public boolean isNonDurable() {
        return NONDURABLE.equalsIgnoreCase(subscriptionDurability);
    }

    public boolean isQueue() {
        // Case-insensitive match on the full interface name; a null type is neither queue nor
        // topic, so init then passes false for isQueue.
        return QUEUE.equalsIgnoreCase(destinationType);
    }

    public boolean isTopic() {
        return TOPIC.equalsIgnoreCase(destinationType);
    }

    public void setDestinationType(String destinationType) {
        this.destinationType = destinationType;
    }

    public void setSubscriptionDurability(String subscriptionDurability) {
        this.subscriptionDurability = subscriptionDurability;
    }

}
