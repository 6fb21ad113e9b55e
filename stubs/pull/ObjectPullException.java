// Stand-in for the XML object library's pull exception, the base of its parser exceptions (the name the
// library's pull parser copy gives it).
package pull;

public class ObjectPullException extends Exception
{
    public ObjectPullException(String message)
    {
        super(message);
    }


    public ObjectPullException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
