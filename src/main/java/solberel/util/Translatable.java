package solberel.util;

/**
 * Marks an exception whose text comes from its package's message bundle, keyed on its class name
 * (see {@link RB#getString(Object)}).
 */
public interface Translatable
{
}
