// Stand-in for nb.s_2, a shortened HTTP library class: the media type of a Content-Type header text,
// such as "text/calendar; charset=utf-8".
package nb;

import java.util.Locale;

import mediatype.MediaType;

/**
 * Parses the Content-Type text on each call: type and subtype from the lowercased part before the
 * first ';', charset from the first charset parameter, quotes stripped.
 */
public final class s_2 implements MediaType
{
    private final String text;


    public s_2(String text)
    {
        this.text = text;
    }


    private String mediaType()
    {
        int semicolon = text.indexOf(';');
        return (semicolon < 0 ? text : text.substring(0, semicolon)).trim().toLowerCase(Locale.ENGLISH);
    }


    @Override
    public String type()
    {
        String mediaType = mediaType();
        int slash = mediaType.indexOf('/');
        return slash < 0 ? mediaType : mediaType.substring(0, slash);
    }


    @Override
    public String subtype()
    {
        String mediaType = mediaType();
        int slash = mediaType.indexOf('/');
        return slash < 0 ? "" : mediaType.substring(slash + 1);
    }


    @Override
    public String charset(String defaultCharset)
    {
        String[] parts = text.split(";");
        for (int i = 1; i < parts.length; ++i)
        {
            String part = parts[i].trim();
            int equals = part.indexOf('=');
            if (equals > 0 && "charset".equalsIgnoreCase(part.substring(0, equals).trim()))
            {
                String value = part.substring(equals + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
                {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return defaultCharset;
    }


    @Override
    public String toString()
    {
        return text;
    }
}
