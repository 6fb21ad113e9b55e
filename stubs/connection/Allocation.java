// Stand-in for the HTTP client library's Allocation: the allocation of streams on a connection (a stream allocation). The client's internal bridge only passes it on.
package connection;

public abstract class Allocation
{
}
