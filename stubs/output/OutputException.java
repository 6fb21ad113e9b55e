// Stand-in for output.OutputException, the XML object library's serializer exception under the name this
// copy calls it: an object can't be written as XML.
package output;

public class OutputException extends Exception
{
    public OutputException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
