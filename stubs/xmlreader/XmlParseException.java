// Stand-in for the XML object library's parse exception under the name its xmlreader copy gives it.
package xmlreader;

import pull.ParserException;

public class XmlParseException extends ParserException
{
    public XmlParseException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
