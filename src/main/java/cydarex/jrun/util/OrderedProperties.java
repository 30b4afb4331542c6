package cydarex.jrun.util;

/**
 * The ordered properties handed to custom authentication plug-ins
 * ({@link cydarex.jrun.security.AuthenticationInterface#init}).
 */
public class OrderedProperties extends solberel.util.OrderedProperties
{
}
