package jrun.ejb.ejbql.parser;

/**
 * An EJB QL text that does not follow the grammar, or names what the beans do not have.
 */
public class ParseException extends Exception
{
    public ParseException()
    {
        // This exception carries no message.
        super();
    }

    public ParseException(String message)
    {
        // Messages usually give the line and column of the offending token.
        super(message);
    }
}
