// Stand-in for k8.UriTypes, the sync library's converters of URI values.
package k8;

import java.net.URI;

import xf.ObjectConverter;

public final class UriTypes
{
    /**
     * Text to URI, null for text that isn't a URI.
     */
    public final static ObjectConverter.Converter<URI> CONVERTER = new ObjectConverter.Converter<URI>()
    {
        @Override
        public URI convert(String text)
        {
            try
            {
                return URI.create(text);
            }
            catch (IllegalArgumentException e)
            {
                return null;
            }
        }
    };


    private UriTypes()
    {
    }
}
