/*
 * Stack of reusable objects: pop hands out a pooled object, or a new one from the subclass's
 * create when the stack is empty; objects go back through push.
 */
package solberel.util;

import java.util.EmptyStackException;
import java.util.Stack;

/**
 *
 *	A simple class for pooling objects.
 *
 */

public
abstract class Pool
extends Stack
{
    public synchronized Object pop()
    {
        Object o ;

        try
        {
            o = super.pop();
        }
        catch ( EmptyStackException ese )
        {
            o = create();
        }

        return o ;
    }

    protected abstract Object
    create();
}
