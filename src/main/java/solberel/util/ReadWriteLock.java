/*
 * Lock for many readers or one writer, coordinated on m_guard: m_lockCount is the reader count, -1
 * while a writer holds the lock, and 0 when free. A waiting writer blocks new readers, and
 * releaseLock serves both kinds and wakes every waiter.
 */
package solberel.util;

/**
 * ReadWriteLock class intended to be used wherever multiple reader
 * threads and single writer thread are admitted to a particular data.
 *
 */

public
class ReadWriteLock
{
    private int m_lockCount = 0; //Condition field
    private int m_waitingWriters = 0;
    private int m_waitingReaders = 0;
    private Object m_guard = new Object();

    public void
    getReadLock( )
    {
        
        synchronized( m_guard )
        {
            while((m_lockCount == -1) || (m_waitingWriters != 0))
            {
                try
                {
                    // An interrupt is caught and the wait resumes, so acquiring cannot be
                    // cancelled this way.
                    m_guard.wait();
                } catch( InterruptedException ie ){
                }
            }
            m_lockCount++;
        }
    }
    
    public void
    getWriteLock( )
    {
        synchronized( m_guard )
        {
            m_waitingWriters++;
            while(m_lockCount != 0)
            {
                try
                {
                    m_guard.wait();
                } catch( InterruptedException ie ){
                }
            }
            
            m_waitingWriters--;
            m_lockCount = -1;
        }
    }

    public void
    releaseLock( )
    {
        synchronized( m_guard )
        {
            // A writer's -1 becomes -2 here and is clamped back to 0.
            m_lockCount--;
            if( m_lockCount < 0 )
                m_lockCount = 0;
            m_guard.notifyAll();
        }
    }
}
