// Stand-in for the XML object library's parser exception: the XML can't be mapped to objects.
package pull;

public class ParserException extends ObjectPullException
{
    public ParserException(String message)
    {
        super(message);
    }


    public ParserException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
