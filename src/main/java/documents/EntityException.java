package documents;

/**
 * A document entity could not be read or changed.
 */
public class EntityException extends Exception
{
    public EntityException(String message)
    {
        super(message);
    }


    public EntityException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
