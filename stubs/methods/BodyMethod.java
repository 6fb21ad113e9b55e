// Stand-in for the HTTP library's a method that is not idempotent (POST, PATCH, ...), of a name and whether a request may carry a body.
package methods;

import http.constants.HttpMethod;

public final class BodyMethod implements HttpMethod
{
    private final String name;
    private final boolean permitsBody;


    public BodyMethod(String name, boolean permitsBody)
    {
        this.name = name;
        this.permitsBody = permitsBody;
    }


    @Override
    public boolean isIdempotent()
    {
        return false;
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
