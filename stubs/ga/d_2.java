// Stand-in for ga.d_2, a shortened HTTP library type: the authentication of the requests to a server;
// a() gives the Authorization header value, or null to send none.
package ga;

public interface d_2
{
    String a();
}
