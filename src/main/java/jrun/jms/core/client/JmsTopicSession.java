/*
 * Implements the topic (publish/subscribe) side of a session on top of `JmsSession`. Each factory
 * method first refuses to run on a closed session. Subscribers and publishers are registered with
 * the session stub before they are added to the session's own consumer or producer lists, so a
 * stub failure leaves nothing half-registered locally. Active durable subscription names are kept
 * in `durableNames_`, which stops a name being subscribed twice and blocks `unsubscribe` while a
 * subscriber with that name is open. When the connection id is user-supplied, names are rewritten
 * through `assembleClientSpecificSubscriptionName` before any check, so create, unsubscribe and
 * the name set all use the same form.
 */
package jrun.jms.core.client;

import java.util.HashSet;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import solberel.util.RB;

public class JmsTopicSession
    extends JmsSession
    implements TopicSession
{
    /**
     * Package-private: sessions are built by the topic connection, which passes its transaction
     * and acknowledge mode straight to `JmsSession`.
     */
    JmsTopicSession(JmsTopicConnection connection, boolean transacted, int acknowledge)
        throws JMSException
    {
        super(connection, transacted, acknowledge);
    }

    /**
     * Builds the `JmsTopic` object locally only; nothing is sent to the session stub here.
     */
    public synchronized Topic createTopic(String topicName)
        throws JMSException
    {
        if (isClosed())
        {
            throw new javax.jms.IllegalStateException(RB.getString(this, "jms.session.closed",
                                                         "createTopic"));
        }

        JmsTopic topic = null;

        // A null name and an empty name both fail with the same `JMSException`, not an
        // `InvalidDestinationException`.
        if ((topicName != null) &&
            (topicName.length() > 0))
        {
            topic = new JmsTopic(topicName);
        }
        else
        {
            throw new JMSException(RB.getString(this, "jms.session.invalid.topic-name"));
        }

        return topic;
    }


    /**
     * Delegates with no selector and noLocal false; the synchronized overload repeats the closed
     * check under the session lock.
     */
    public TopicSubscriber createSubscriber(Topic topic)
        throws JMSException
    {
        if (isClosed())
        {
            throw new javax.jms.IllegalStateException(RB.getString(this, "jms.session.closed",
                                                         "createSubscriber"));
        }

        return createSubscriber(topic, null, false);
    }

    public synchronized TopicSubscriber createSubscriber(Topic topic, String selector,
                                                         boolean localMessagesDisabled)
        throws JMSException
    {
        if (isClosed())
        {
            throw new javax.jms.IllegalStateException(RB.getString(this, "jms.session.closed",
                                                         "createSubscriber"));
        }

        // Null topic fails with `InvalidDestinationException`, while a temporary topic that fails
        // `checkForValidTemporaryDestination` is rejected before any id is used.
        JmsTopicSubscriber tSubscriber = null;

        if (topic != null)
        {
            // Check for a valid temp-destination
            if (!checkForValidTemporaryDestination((JmsDestination)topic))
            {
                throw new InvalidDestinationException(RB.getString(this, "jms.tsubscriber.invalid." +
                                                            "temp-destination",
                                                          topic.getTopicName()));
            }

            // The next consumer id becomes the subscriber's client id, which the stub later uses
            // to deliver and delete; the null durable name makes it non-durable.
            tSubscriber = new JmsTopicSubscriber(this, getNextConsumerId(), (JmsTopic)topic,
                                                 selector, localMessagesDisabled, null);

            // Passing a null durable name makes the stub create a non-durable subscription.
            addSubscriber(tSubscriber, null);
        }
        else
        {
            throw new InvalidDestinationException(RB.getString(this, "jms.invalid.destination",
                                                               "null"));
        }

        return tSubscriber;
    }

    /**
     * Uses a different message key from the other closed-session checks, then delegates with no
     * selector and noLocal false.
     */
    public TopicSubscriber createDurableSubscriber(Topic topic, String name)
        throws JMSException
    {
        if (isClosed())
        {
            throw new javax.jms.IllegalStateException(RB.getString(this, "jms.msgconsumer.UsingClosedSession"));
        }

        return createDurableSubscriber(topic, name, null, false);
    }

    public synchronized TopicSubscriber createDurableSubscriber(Topic topic, String name,
                                                                String selector,
                                                                boolean localMessagesDisabled)
        throws JMSException
    {
        if (isClosed())
        {
            throw new javax.jms.IllegalStateException(RB.getString(this, "jms.session.closed",
                                                         "createDurableSubscriber"));
        }

        JmsTopicSubscriber subscriber = null;

        // The rewrite happens before the null or empty test, so it receives the caller's name even
        // when that name is null.
        if (getConnection().idIsUserSupplied())
        {
            name = getConnection().assembleClientSpecificSubscriptionName(name);
        }

        // A null topic and a null or empty name share one error, raised by the else branch.
        if ((topic != null) &&
            (name != null) &&
            (name.length() > 0))
        {
            // Check if name already exists - raise exception if so
            if (durableNames_.contains(name))
            {
                throw new JMSException(RB.getString(this, "jms.topicsession.NameAlreadyExists", name));
            }

            // Check if topic is a temp-topic - if so raise exception
            if (((JmsTopic)topic).isTemporaryDestination())
            {
                throw new InvalidDestinationException(RB.getString(this, "jms.dsubscriber." +
                                                                   "tmp-destination"));
            }

            // Clone the topic so we can set persistence
            JmsTopic durable = null;
            try
            {
                // The topic is cloned so that marking it persistent changes only the copy handed
                // to the subscriber, not the caller's topic.
                durable = (JmsTopic)((JmsTopic)topic).clone();
            }
            catch (CloneNotSupportedException error)
            {
                throw new JMSException(RB.getString(this, "jms.topicsession.CloneFailed"));
            }
            durable.setPersistent(true);

            subscriber = new JmsTopicSubscriber(this, getNextConsumerId(), durable,
                                                selector, localMessagesDisabled, name);
            // Registration with the stub comes before recording the name; if it throws, the name
            // stays free for another attempt.
            addSubscriber(subscriber, name);

            durableNames_.add(name);
        }
        else
        {
            throw new JMSException(RB.getString(this, "jms.topicsession.InvalidNameOrNullId"));
        }

        return subscriber;
    }

    public synchronized TopicPublisher createPublisher(Topic topic)
        throws JMSException
    {
        if (isClosed())
        {
            throw new javax.jms.IllegalStateException(RB.getString(this, "jms.session.closed",
                                                         "createPublisher"));
        }

        // The topic is cast, not null-checked, here; the stub registers the publisher before it
        // joins the producer list.
        JmsTopicPublisher publisher = new JmsTopicPublisher(this, (JmsTopic)topic);
        addPublisher(publisher);

        return publisher;
    }

    /**
     * The temporary topic is only tied to this session's connection; it is not registered with the
     * session stub here.
     */
    public synchronized TemporaryTopic createTemporaryTopic()
        throws JMSException
    {
        if (isClosed())
        {
            throw new javax.jms.IllegalStateException(RB.getString(this, "jms.session.closed",
                                                         "createTemporaryTopic"));
        }

        JmsTemporaryTopic temp_topic = null;

        temp_topic = new JmsTemporaryTopic();
        temp_topic.setOwningConnection(getConnection());

        return temp_topic;
    }


    /**
     * Refuses while a subscriber with this name is still open in this session; the name must first
     * be released by closing that subscriber.
     */
    public synchronized void unsubscribe(String name)
        throws JMSException
    {
        if (isClosed())
        {
            throw new javax.jms.IllegalStateException(RB.getString(this, "jms.session.closed",
                                                         "unsubscribe"));
        }

        if (getConnection().idIsUserSupplied())
        {
            name = getConnection().assembleClientSpecificSubscriptionName(name);
        }

        if ((name != null) &&
            (name.length() > 0))
        {
            // check for an active subscriber first
            if (durableNames_.contains(name))
            {
                throw new JMSException(RB.getString(this, "jms.topicsession." +
                                                    "CannotUnsubscibeTopicActive"));
            }

            // The server-side subscription is removed through the stub before the local name set
            // is touched.
            getJmsSessionStub().unsubscribe(name);

            durableNames_.remove(name);
        }
        else
        {
            throw new JMSException(RB.getString(this, "jms.topicsession." +
                                                "CannotUnsubscribeNullName"));
        }
    }


    //-------------------------------------------------------------------------

    protected synchronized void addSubscriber(JmsTopicSubscriber subscriber, String durableName)
        throws JMSException
    {
        // Sends the subscriber's client id, selector and noLocal flag to the stub so the server
        // can match and route messages for it.
        getJmsSessionStub().createSubscriber((JmsTopic)subscriber.getTopic(), durableName,
                                             subscriber.getClientId(), subscriber.getMessageSelector(),
                                             subscriber.getNoLocal());

        addConsumer(subscriber);
    }

    protected synchronized void addPublisher(JmsTopicPublisher publisher)
        throws JMSException
    {
        // The stub is told about the publisher's topic before the producer is tracked locally.
        getJmsSessionStub().createPublisher((JmsTopic)publisher.getTopic());

        addProducer(publisher);
    }

    /**
     * Does nothing on a closed session. Otherwise it removes the listener, then the server-side
     * subscriber, then the local consumer entry, and finally frees the durable name so it can be
     * reused or unsubscribed.
     */
    protected synchronized void removeSubscriber(JmsTopicSubscriber subscriber)
        throws JMSException
    {
        if (!isClosed())
        {
            removeMessageListener(subscriber);

            getJmsSessionStub().deleteSubscriber(subscriber.getClientId());

            removeConsumer(subscriber);

            // cleanup the durable-subscriber
            if (subscriber.isDurableSubscriber())
            {
                durableNames_.remove(subscriber.getName());
            }
        }
    }

    /**
     * Only the local producer entry is removed; no stub call is made for publishers.
     */
    protected synchronized void removePublisher(JmsTopicPublisher publisher)
        throws JMSException
    {
        removeProducer(publisher);
    }

    //-------------------------------------------------------------------------

    private HashSet durableNames_ = new HashSet();

}
