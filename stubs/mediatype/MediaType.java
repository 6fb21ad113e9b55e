// Stand-in for the HTTP library's media type (type/subtype with parameters such as charset). Its string
// form is the header text, such as "text/plain;charset=UTF-8".
package mediatype;

public interface MediaType
{
    /**
     * The main type, such as "text".
     */
    String type();

    /**
     * The subtype, such as "plain".
     */
    String subtype();

    /**
     * The charset parameter, or the given default when there is none.
     */
    String charset(String defaultCharset);
}
