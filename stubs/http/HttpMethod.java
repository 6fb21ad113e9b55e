// Stand-in for the HTTP library's request method (http-essentials): its verb and whether it carries a body.
package http;

public final class HttpMethod
{
    public final static HttpMethod GET = new HttpMethod("GET", false);
    public final static HttpMethod POST = new HttpMethod("POST", true);

    public final String verb;
    public final boolean supportsRequestPayload;


    public HttpMethod(String verb, boolean supportsRequestPayload)
    {
        this.verb = verb;
        this.supportsRequestPayload = supportsRequestPayload;
    }


    @Override
    public String toString()
    {
        return verb;
    }
}
