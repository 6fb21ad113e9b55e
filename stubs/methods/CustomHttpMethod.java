// Stand-in for the HTTP library's a method that is safe and idempotent (GET, HEAD, OPTIONS, ...), of a name and whether a request may carry a body.
package methods;

import http.constants.HttpMethod;

public final class CustomHttpMethod implements HttpMethod
{
    private final String name;
    private final boolean permitsBody;


    public CustomHttpMethod(String name, boolean permitsBody)
    {
        this.name = name;
        this.permitsBody = permitsBody;
    }


    @Override
    public boolean isIdempotent()
    {
        return true;
    }


    @Override
    public String methodName()
    {
        return name;
    }


    @Override
    public boolean permitsBody()
    {
        return permitsBody;
    }


    @Override
    public String toString()
    {
        return name;
    }
}
