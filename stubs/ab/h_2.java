// Stand-in for ab.h_2, a shortened HTTP library class: the common header types. a is Content-Type.
// Singleton is the plain single-value header type the others are made of.
package ab;

import mapping.ValueMapper;
import mediatype.MediaType;

public final class h_2
{
    /**
     * The Content-Type header.
     */
    public final static j_2<MediaType> a = new Singleton<MediaType>("Content-Type", nb.s_2::new, MediaType::toString);


    private h_2()
    {
    }


    /**
     * A header type with one value, read and written by the given functions.
     */
    public final static class Singleton<T> implements j_2<T>
    {
        private final String name;
        private final ValueMapper<String, T> parser;
        private final ValueMapper<T, String> writer;


        public Singleton(String name, ValueMapper<String, T> parser, ValueMapper<T, String> writer)
        {
            this.name = name;
            this.parser = parser;
            this.writer = writer;
        }


        @Override
        public String name()
        {
            return name;
        }


        @Override
        public String a(T value)
        {
            return writer.value(value);
        }


        @Override
        public e_2<T> b(String headerText)
        {
            return new e_2<T>(this, parser.value(headerText.trim()));
        }
    }
}
