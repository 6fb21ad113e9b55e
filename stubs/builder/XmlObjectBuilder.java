// Stand-in for the XML object library's object builder under the name one copy gives it (an ObjectBuilder).
package builder;

public interface XmlObjectBuilder<T> extends ObjectBuilder<T>
{
}
