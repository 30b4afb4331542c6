package jrun.jms.core.util;

/**
 * Source of the unique identifiers the provider gives to connections, consumers and sessions.
 */
public class UUID
{
    /**
     * Static helper only; it has no instances.
     */
    private UUID()
    {
    }

    /**
     * Returns a new identifier, unique in this and every other VM.
     */
    public static String next()
    {
        // A random UUID in its 36-character text form, hex digits grouped 8-4-4-4-12.
        return java.util.UUID.randomUUID().toString();
    }
}
