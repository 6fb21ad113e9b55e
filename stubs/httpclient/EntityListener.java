// Stand-in for the HTTP client library's EntityListener: the header list of a message. Builder collects
// header lines. The client's internal bridge only passes them on.
package httpclient;

public abstract class EntityListener
{
    public static abstract class Builder
    {
    }
}
