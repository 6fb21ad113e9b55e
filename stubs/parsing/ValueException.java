// Stand-in for the XML object library's exception (the copy named parsing.ValueException): a value
// could not be read.
package parsing;

public class ValueException extends Exception
{
    public ValueException(String message)
    {
        super(message);
    }


    public ValueException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
