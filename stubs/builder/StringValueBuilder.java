// Stand-in for the XML object library's StringValueBuilder, the name other copies of the library give the
// text builder (StringObjectBuilder).
package builder;

public class StringValueBuilder extends StringObjectBuilder
{
    public final static StringValueBuilder INSTANCE = new StringValueBuilder();
}
