/*
 * Enumerates the two values of the DAV:sync-level element and converts them to and from text
 * through a codec. Reading goes through fromString and writing through toString, which gives "1"
 * for one and the constant name for infinite.
 */
package sync2;

import codecs.AbstractCodec;
import codecs.Codec;
import parsing.BaseSettings;
import parsing.ValueException;
import writer.Serializer;
import writer.WriteContext;
import writer.WriteException;
import xml.CodecRegistry;

/**
 * Representation of the DAV:sync-level element.
 */
public enum SyncLevel
{
    infinite,

    one
    {
        /**
         * {@link #one} serializes to "1" instead of "one".
         */
        @Override
        public String toString()
        {
            return "1";
        }
    };


    /**
     * {@link Codec} for {@link SyncLevel}
     */
    static final Codec<SyncLevel> serializer = new AbstractCodec<SyncLevel>()
    {
        @Override
        public SyncLevel read(CodecRegistry<SyncLevel> codecRegistry, SyncLevel type, String s, BaseSettings settings)
                throws ValueException
        {
            try
            {
                return fromString(s);
            }
            catch (IllegalArgumentException e)
            {
                // Wraps the IllegalArgumentException from valueOf, so an unknown text such as "2"
                // fails as a parse ValueException.
                throw new ValueException("invalid sync-level value " + s, e);
            }
        }


        @Override
        public void write(CodecRegistry<SyncLevel> codecRegistry, SyncLevel value, Serializer.Sink sink, WriteContext context)
                throws WriteException
        {
            sink.text(value.toString(), context);
        }
    };


    public static SyncLevel fromString(String s)
    {
        // "1" is checked first because valueOf only knows constant names. For example, "1" and
        // "one" both yield one, and "infinite" yields infinite. A null s reaches valueOf, which
        // throws NullPointerException rather than IllegalArgumentException.
        if (s != null && s.length() == 1 && s.charAt(0) == '1')
        {
            return SyncLevel.one;
        }
        return SyncLevel.valueOf(s);
    }
}
