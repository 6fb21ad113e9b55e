// Stand-in for the HTTP client library's EntityProvider: the TLS setup a connection is made with (protocols and cipher suites). The client's internal bridge only passes it on.
package httpclient;

public abstract class EntityProvider
{
}
