// Stand-in for the HTTP client library's EventEntity: a pool of reusable connections. The client's internal bridge only passes it on.
package httpclient;

public abstract class EventEntity
{
}
