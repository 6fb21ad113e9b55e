// Stand-in for the HTTP library's media type of a type, a subtype and a charset.
package mediatype;

public final class SimpleMediaType implements MediaType
{
    private final String type;
    private final String subtype;
    private final String charset;


    public SimpleMediaType(String type, String subtype, String charset)
    {
        this.type = type;
        this.subtype = subtype;
        this.charset = charset;
    }


    @Override
    public String type()
    {
        return type;
    }


    @Override
    public String subtype()
    {
        return subtype;
    }


    @Override
    public String charset(String defaultCharset)
    {
        return charset == null ? defaultCharset : charset;
    }


    @Override
    public String toString()
    {
        return charset == null ? type + "/" + subtype : type + "/" + subtype + ";charset=" + charset;
    }
}
