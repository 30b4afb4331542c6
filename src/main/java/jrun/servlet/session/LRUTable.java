/*
 * Keeps ids in least-recently-used order as a doubly linked list stored in int arrays rather than
 * node objects, with each id owning a key slot. add appends a new id at the tail, touch moves an
 * existing id to the tail, and remove unlinks an id and puts its slot on a free chain for reuse,
 * so head is always the least recently used id. Storage grows in blocks of allocationSize ids and
 * is dropped entirely when the table becomes empty. The id returned by add is the handle callers
 * must pass to touch, remove and getKey.
 */
package jrun.servlet.session;

import java.util.Vector;

/**
 * Manages identifiers in least-recently-used order, keeping the
 * prev/next links in blocks of integer arrays.
 */
public class LRUTable
{

    /**
     * Parallel block lists: each int[] in list holds allocationSize prev/next pairs, and the
     * Object[] at the same index in keys holds the matching keys; an id lives in block id /
     * allocationSize at slot id % allocationSize.
     */
    Vector list = new Vector();
    Vector keys = new Vector();

    /**
     * Head of the free chain: removed ids linked through their next slots, ending in an id that
     * has never been used.
     */
    int next = 0; // next free element
    /**
     * tail is the most recently added or touched id and head the least recently used; both are -1
     * when the table is empty.
     */
    int tail = -1;
    int head = -1;
    int allocationSize;
    /**
     * Total ids covered by the allocated blocks; makeRoomForAdd grows it when next reaches it.
     */
    int cacheSize = 0; // length of the current list
    int count = 0; // 0..cacheSize

    public LRUTable()
    {
        this(1000);
    }

    public LRUTable(int initialSize)
    {
        allocationSize = initialSize;
        // Allocates the first block so that slot 0 exists before the first add.
        makeRoomForAdd();
    }


    // insert

    public int add(Object key)
    {
        int id = -1;

        synchronized(this)
        {
            // add/insert at the tail.

            makeRoomForAdd();

            // In an empty table id 0 is taken and count becomes 1; slot 0's next link is still the
            // -1 written by makeRoomForAdd, so next moves to 1.
            id = next;
            ++count;

            // mark next
            int ne = getElementIndex(next);
            int ni = getRelativeIndex(next) * 2;

            int nextNext = -1;
            if(ne < list.size())
            {
                int[] nl = (int[]) list.elementAt(ne);
                nextNext = nl[ni+1];
            }
            // A -1 link marks a never-used slot, so ids 0..count-1 are in use and count is the
            // next fresh id. Otherwise the link names the following freed id: after removing 1
            // from ids 0..2 the chain is 1 then 3, so an add reuses 1 and next becomes 3.
            if(nextNext == -1)
            {
                // no free slot chained, continue after the used range
                next = count;
            }
            else
            {
                // reuse the next free slot
                next = nextNext;
            }

            // mark link
            setLinks(id, tail, -1);

            // adjust head/tail
            tail = id;
            if(head == -1) head = id;

        }

        // insert value
        setKey(id, key);

        return id;
    }

   /**
    * The touch and remove methods are assumed to be mutually exclusive.
    */
    public void touch(int id)
    {
        // The id is already the most recently used, which includes a single-entry table; returning
        // here also keeps the code below from linking the id to itself.
        if(tail == id) return;

        int e = getElementIndex(id);
        int i = getRelativeIndex(id) * 2;
        int[] l = (int[]) list.elementAt(e);

        synchronized(this)
        {
            // unplug reconnects the neighbours but leaves this slot's own links alone, so l[i+1]
            // still holds the old successor when head is advanced below.
            unplug(e, i, l);

            // insert into list for tail
            l[i] = tail;

            // tie the new tail with
            // the rest of the list
            if(tail != -1)
            {
                int te = getElementIndex(tail);
                int ti = getRelativeIndex(tail) * 2;
                if(te != e)
                {
                    int[] tl = (int[]) list.elementAt(te);
                    tl[ti+1] = id;
                }
                else
                {
                    l[ti+1] = id;
                }
            }

            // adjust position for head/tail
            tail = id;
            if(head == id)
            {
                head = l[i+1];
            }
            l[i+1] = -1; // no next
        }
    }

    public int size()
    {
        return count;
    }

    /**
     * Returns -1 on an empty table, and getKey maps -1 to null.
     */
    public int getLRU()
    {
        return head;
    }

    public Object getKey(int id)
    {
        int e = getElementIndex(id);
        int i = getRelativeIndex(id);

        Object key = null;
        if(e != -1 && i != -1)
        {
            Object[] o = (Object[]) keys.elementAt(e);
            key = o[i];
        }

        return key;
    }

    public void removeAll()
    {
        synchronized(this)
        {
            list.removeAllElements();
            keys.removeAllElements();
            cacheSize = 0;
            next = 0;
            tail = -1;
            head = -1;
            count = 0;
        }
    }

   /**
    * The touch and remove methods are assumed to be mutually exclusive.
    */
    public void remove(int id)
    {
        // Ignoring -1 makes remove(getLRU()) on an empty table a no-op.
        if(id == -1) return;

        int e = getElementIndex(id);
        int i = getRelativeIndex(id);

        int[] l = (int[]) list.elementAt(e);
        int li = i * 2;

        synchronized(this)
        {
            unplug(e, li, l);

            // The slot's links are still intact after unplug, so the new tail is the removed id's
            // predecessor and the new head is its successor.
            if(tail == id)
            {
                tail = l[li];
            }

            if(head == id)
            {
                head = l[li+1];
            }

            // The freed slot is pushed onto the free chain: prev is cleared and the next link
            // points to the previous chain head.
            l[li] = -1;
            l[li+1] = next;
            next = id;

            --count;

            Object[] o = (Object[]) keys.elementAt(e);
            o[i] = null;

            // When the table empties, all blocks are dropped and next returns to 0, so the next
            // add allocates a fresh block through makeRoomForAdd.
            if(count == 0) 
            {
                removeAll(); // clean up the vectors by brute force
            }
        }

    }

    ///// non public

    protected void makeRoomForAdd()
    {
        // Runs only when the free chain is exhausted and next has reached the end of the allocated
        // ids; each new block adds allocationSize ids, with two link ints per id.
        if(next >= cacheSize)
        {
            // make room
            int[] l = new int[allocationSize * 2];
            Object[] o = new Object[allocationSize];

            list.addElement(l);
            keys.addElement(o);
            cacheSize += allocationSize;

            // mark empties
            for (int i = 0; i < l.length; i++)
            {
                // add treats a -1 link as an unused slot, and every link walker treats it as the
                // end of the list.
                l[i] = -1;
            }
        }
    }

    /**
     * Writes both links for id and, when prev exists, points prev's next link at id. For example,
     * with allocationSize 1000, id 2345 is in block 2 with its links at indexes 690 and 691.
     */
    protected void setLinks(int id, int prev, int next)
    {
        int e = getElementIndex(id);
        int i = getRelativeIndex(id) * 2;

        int[] l = (int[]) list.elementAt(e); // for the given id

        l[i++] = prev;
        l[i] = next;

        // set next for old tail
        if(prev != -1)
        {
            int e2 = getElementIndex(prev);
            int i2 = getRelativeIndex(prev) * 2;
            if(e2 != e)
            {
                l = (int[]) list.elementAt(e2);
            }
            l[i2+1] = id;
        }
    }

    protected void setKey(int id, Object key)
    {
        int e = getElementIndex(id);
        int i = getRelativeIndex(id);

        Object[] o = (Object[]) keys.elementAt(e);
        o[i] = key;

    }

    /**
     * Convert id to element index, used to locate params.
     */
    protected int getElementIndex(int id)
    {
        if(id == -1) return -1;
        return id / allocationSize;
    }

    /**
     * Convert id to relative index, used to locate params.
     */
    protected int getRelativeIndex(int id)
    {
        if(id == -1) return -1;
        return id % allocationSize;
    }

    /**
     * Joins the node's predecessor and successor to each other, reusing the given array when a
     * neighbour is in the same block.
     */
    protected void unplug(int elementIndex, int relativeIndex, int[] l)
    {
        // repair prev+1 = next
        int prev = l[relativeIndex];
        int next = l[relativeIndex+1];
        if(prev != -1)
        {
            int pe = getElementIndex(prev);
            int pi = getRelativeIndex(prev) * 2;

            if(pe != elementIndex)
            {
                int[] pl = (int[]) list.elementAt(pe);
                pl[pi+1] = next;
            }
            else
            {
                l[pi+1] = next;
            }
        }

        // repair next-1 = prev
        if(next != -1)
        {
            int ne = getElementIndex(next);
            int ni = getRelativeIndex(next) * 2;

            if(ne != elementIndex)
            {
                int[] nl = (int[]) list.elementAt(ne);
                nl[ni] = prev;
            }
            else
            {
                l[ni] = prev;
            }
        }
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("LRU=" + head);
        sb.append(" (" + getKey(getLRU()) + ")");
        sb.append(" TAIL=" + tail);
        sb.append(" SIZE=" + size());
        sb.append(" NEXT=" + next + " ");

        // Walks the live list from LRU to most recent, then the free chain from next until it
        // reaches a -1 link or an id past the allocated blocks.
        int id = head;
        while(id != -1)
        {
            int e = getElementIndex(id);
            int i = getRelativeIndex(id);

            int[] l = (int[]) list.elementAt(e);
            Object[] o = (Object[]) keys.elementAt(e);

            int prev = l[i * 2];
            int next = l[(i * 2) + 1];
            sb.append(o[i] + " P=" + prev + " N=" + next + " (" + id + ") ");
            id = next;
        }

        id = next;
        sb.append(" NEXT: ");
        while(id != -1)
        {
            sb.append("" + id + " ");
            int e = getElementIndex(id);
            int i = getRelativeIndex(id);
            if(e < list.size())
            {
                int[] l = (int[]) list.elementAt(e);
                id = l[(i * 2) + 1];
            }
            else
            {
                id = -1;
            }
        }

        return sb.toString();
    }
}
