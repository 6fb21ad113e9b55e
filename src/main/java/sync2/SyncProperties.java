/*
 * Holds the content of a DAV:sync-collection element: a sync token, a sync level, extra properties
 * and the requested property list from the base class. While parsing, its codec fills these fields
 * one registry key at a time, and when serializing it writes them back in a fixed order. clear
 * restores the defaults so an instance can be reused.
 */
package sync2;

import java.util.Map;

import codecs.AbstractCodec;
import codecs.Codec;
import app.dav2.PropertyListBase;
import extras.Keys;
import parsing.BaseSettings;
import webdav.UriTypes;
import writer.Serializer;
import writer.WriteContext;
import writer.WriteException;
import xml.CodecRegistry;

/**
 * Content of a DAV:sync-collection element.
 */
public final class SyncProperties extends PropertyListBase
{
    static final Codec<SyncProperties> serializer = new AbstractCodec<SyncProperties>()
    {
        @Override
        public <V> SyncProperties set(CodecRegistry<SyncProperties> codecRegistry, SyncProperties properties,
                CodecRegistry<V> field, V value, BaseSettings settings)
        {
            // Fields are matched by identity against the shared registry keys. An unrecognized
            // field is ignored and the instance is returned unchanged.
            if (field == SyncNames.syncToken)
            {
                properties.syncToken = (String) value;
            }
            else if (field == SyncNames.syncLevel)
            {
                properties.syncLevel = (SyncLevel) value;
            }
            else if (field == UriTypes.PROPERTY)
            {
                // For PROPERTY each property listed in the value is added to the list.
                if (value != null)
                {
                    // Only the map's keys are used as requested property names, and their values
                    // are dropped.
                    for (CodecRegistry<?> property : ((Map<CodecRegistry<?>, Object>) value).keySet())
                    {
                        properties.addProperty(property);
                    }
                }
            }
            else if (field == Keys.extraProperties)
            {
                properties.extraProperties = (Map<CodecRegistry<?>, Object>) value;
            }
            return properties;
        }


        @Override
        public void write(CodecRegistry<SyncProperties> codecRegistry, SyncProperties value, Serializer.Sink sink,
                WriteContext context) throws WriteException
        {
            // Written in the order token, level, extra properties, then property list. Extra
            // properties are skipped when they are null or empty.
            sink.property(SyncNames.syncToken, value.syncToken, context);
            sink.property(SyncNames.syncLevel, value.syncLevel, context);
            if (value.extraProperties != null && value.extraProperties.size() > 0)
            {
                sink.property(Keys.extraProperties, value.extraProperties, context);
            }
            sink.property(UriTypes.PROPERTY, value.properties, context);
        }
    };
    /**
     * The defaults are an empty token and level one, so a fresh or cleared instance serializes
     * sync-level as "1".
     */
    private String syncToken = "";
    private SyncLevel syncLevel = SyncLevel.one;
    private Map<CodecRegistry<?>, Object> extraProperties = null;


    @Override
    public void clear()
    {
        syncToken = "";
        syncLevel = SyncLevel.one;
        if (extraProperties != null)
        {
            extraProperties.clear();
        }
        if (properties != null)
        {
            properties.clear();
        }
    }
}
