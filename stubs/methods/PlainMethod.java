// Stand-in for the HTTP library's an idempotent method (PUT, DELETE), of a name and whether a request may carry a body.
package methods;

import http.constants.HttpMethod;

public final class PlainMethod implements HttpMethod
{
    private final String name;
    private final boolean permitsBody;


    public PlainMethod(String name, boolean permitsBody)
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
