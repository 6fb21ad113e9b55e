// Stand-in for the HTTP client library's TimeListValueEntity: the route to a server (address, proxy and socket address). The client's internal bridge only passes it on.
package httpclient;

public abstract class TimeListValueEntity
{
}
