// Stand-in for the HTTP client library's TextValueEntity: a response. Code is its status code. The
// client's internal bridge only passes them on.
package httpclient;

public abstract class TextValueEntity
{
    public static abstract class Code
    {
    }
}
