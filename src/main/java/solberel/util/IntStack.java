/*
 * A growable stack of ints, kept in an array whose first size slots hold the live items.
 */
package solberel.util;

/**
 * A stack of ints.
 */
public class IntStack
{
    private int[] items = new int[8];
    private int size;

    public void push(int i)
    {
        if (size == items.length) {
            // When the array is full its capacity doubles (8, 16, 32...), and the live items are
            // copied over.
            int[] bigger = new int[size * 2];
            System.arraycopy(items, 0, bigger, 0, size);
            items = bigger;
        }
        items[size++] = i;
    }

    public int pop()
    {
        if (size == 0)
            throw new java.util.EmptyStackException();
        return items[--size];
    }

    public void clear()
    {
        // Old values stay in the array; only the count is reset.
        size = 0;
    }
}
