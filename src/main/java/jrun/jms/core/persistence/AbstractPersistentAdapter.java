package jrun.jms.core.persistence;

import solberel.persistence.PersistenceStore;

/**
 * Base of the persistent adapters: the four stores, and the generator of their keys.
 */
public abstract class AbstractPersistentAdapter implements PersistentAdapter
{
    protected PersistenceStore m_messagePersistentStore;
    protected PersistenceStore m_handlePersistentStore;
    protected PersistenceStore m_consumerPersistentStore;
    protected PersistenceStore m_destinationPersistentStore;

    protected KeyGenerator m_idGenerator = new KeyGenerator();

    /**
     * Gives keys unique across the stores and across restarts: they start from the clock.
     */
    protected static class KeyGenerator
    {
        /**
         * Scaling the clock by 1000 allows 1000 keys per millisecond before keys run ahead of the
         * clock. Two calls in millisecond 5 give 5000 and 5001. Synchronized so keys strictly
         * increase across threads.
         */
        private long m_last = System.currentTimeMillis() * 1000;

        public synchronized DbKey createKey()
        {
            long _now = System.currentTimeMillis() * 1000;
            m_last = (_now > m_last) ? _now : m_last + 1;
            return new DbKey(m_last);
        }
    }
}
