// Stand-in for the XML object library's exception (the copy named writer.WriteException): a value
// could not be written.
package writer;

public class WriteException extends Exception
{
    public WriteException(String message)
    {
        super(message);
    }


    public WriteException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
