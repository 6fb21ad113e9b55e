// Stand-in for the HTTP client library's AttendeeEntity: a pooled connection to a server. The client's internal bridge only passes it on.
package connection;

public abstract class AttendeeEntity
{
}
