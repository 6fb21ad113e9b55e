// Stand-in for the HTTP library's media type (http-essentials): a type/subtype with parameters such as
// the charset.
package http;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class MediaType
{
    public final static class Parameter
    {
        public final String name;
        public final String value;


        public Parameter(String name, String value)
        {
            this.name = name;
            this.value = value;
        }
    }

    private final String type;
    private final Map<String, String> parameters = new LinkedHashMap<String, String>(4);


    public static Parameter charsetParameter(String charset)
    {
        return new Parameter("charset", charset);
    }


    public MediaType(String type, Parameter... parameters)
    {
        this.type = type.trim().toLowerCase(Locale.ENGLISH);
        for (Parameter parameter : parameters)
        {
            this.parameters.put(parameter.name.toLowerCase(Locale.ENGLISH), parameter.value);
        }
    }


    /**
     * Parses a Content-Type header value, e.g. "application/xml; charset=utf-8".
     */
    public static MediaType parse(String value)
    {
        String[] parts = value.split(";");
        MediaType result = new MediaType(parts[0]);
        for (int i = 1; i < parts.length; ++i)
        {
            int eq = parts[i].indexOf('=');
            if (eq > 0)
            {
                String paramValue = parts[i].substring(eq + 1).trim();
                if (paramValue.length() > 1 && paramValue.startsWith("\"") && paramValue.endsWith("\""))
                {
                    paramValue = paramValue.substring(1, paramValue.length() - 1);
                }
                result.parameters.put(parts[i].substring(0, eq).trim().toLowerCase(Locale.ENGLISH), paramValue);
            }
        }
        return result;
    }


    public String mainType()
    {
        return type;
    }


    public String charset()
    {
        return parameters.get("charset");
    }


    public String charsetOrDefault(String defaultCharset)
    {
        String charset = charset();
        return charset == null ? defaultCharset : charset;
    }


    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder(type);
        for (Map.Entry<String, String> parameter : parameters.entrySet())
        {
            result.append("; ").append(parameter.getKey()).append('=').append(parameter.getValue());
        }
        return result.toString();
    }
}
