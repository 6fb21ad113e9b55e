// Stand-in for the XML object library's parser exception under the name parser.ParserException (the same
// as pull.ParserException).
package parser;

public class ParserException extends pull.ParserException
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
