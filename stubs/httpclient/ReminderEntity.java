// Stand-in for the HTTP client library's ReminderEntity: the address of a server (host, port and how to reach it). The client's internal bridge only passes it on.
package httpclient;

public abstract class ReminderEntity
{
}
