// Stand-in for the XML object library's codec (the copy named codecs.Codec): the builder that reads and
// writes an element's value (see builder.ObjectBuilder).
package codecs;

import builder.ObjectBuilder;

public interface Codec<T> extends ObjectBuilder<T>
{
}
