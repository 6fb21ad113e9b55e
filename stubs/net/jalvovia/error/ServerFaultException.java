// Stand-in for the HTTP client library's ServerFaultException: the server's response could not be used
// (it breaks the protocol or can't be parsed).
package net.jalvovia.error;

public class ServerFaultException extends Exception
{
    public ServerFaultException(String message)
    {
        super(message);
    }


    public ServerFaultException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
