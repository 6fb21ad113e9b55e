// Stand-in for the HTTP library's application/x-www-form-urlencoded text of a form: name=value pairs
// joined by '&', names and values percent-encoded in the given charset.
package urlencoding;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import form.FormParameter;
import form.FormParameters;

public final class UrlEncodedForm implements CharSequence
{
    private final FormParameters parameters;
    private final String charset;
    private String text;


    public UrlEncodedForm(FormParameters parameters, String charset)
    {
        this.parameters = parameters;
        this.charset = charset;
    }


    @Override
    public String toString()
    {
        if (text == null)
        {
            StringBuilder result = new StringBuilder(256);
            try
            {
                for (FormParameter parameter : parameters)
                {
                    if (result.length() > 0)
                    {
                        result.append('&');
                    }
                    result.append(URLEncoder.encode(parameter.name().toString(), charset));
                    result.append('=');
                    result.append(URLEncoder.encode(parameter.getValue().toString(), charset));
                }
            }
            catch (UnsupportedEncodingException e)
            {
                throw new IllegalArgumentException("Unsupported charset " + charset, e);
            }
            text = result.toString();
        }
        return text;
    }


    @Override
    public int length()
    {
        return toString().length();
    }


    @Override
    public char charAt(int index)
    {
        return toString().charAt(index);
    }


    @Override
    public CharSequence subSequence(int start, int end)
    {
        return toString().subSequence(start, end);
    }
}
