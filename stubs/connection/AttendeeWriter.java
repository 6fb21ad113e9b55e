// Stand-in for the HTTP client library's AttendeeWriter: the record of routes that failed (a route database). The client's internal bridge only passes it on.
package connection;

public abstract class AttendeeWriter
{
}
