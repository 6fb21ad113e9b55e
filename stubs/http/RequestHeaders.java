// Stand-in for the HTTP library's request headers (http-essentials): what a request adds to its headers.
package http;

public interface RequestHeaders
{
    void setHeader(String name, String value);
}
