package solberel.util;

/**
 * A set of flag bits.
 */
public class JRunBitSet
{
    private int bits;

    public void addBits(int mask)
    {
        bits |= mask;
    }

    /** Whether every bit of the mask is set. */
    public boolean contains(int mask)
    {
        // An empty mask, 0, is always contained.
        return (bits & mask) == mask;
    }
}
