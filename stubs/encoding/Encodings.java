// Stand-in for the XML object library's encodings (the copy named encoding.Encodings): the context a
// name is registered in to be written as plain XML, apart from the default context.
package encoding;

import xml.ElementContext;

public final class Encodings
{
    public final static ElementContext PLAIN = new ElementContext();


    private Encodings()
    {
    }
}
