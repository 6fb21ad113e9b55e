// Stand-in for the HTTP library's status of a code and a reason phrase. Statuses are equal when their
// codes are.
package status;

import http.constants.HttpStatus;

public class SimpleStatus implements HttpStatus
{
    private final int code;
    private final String reason;


    public SimpleStatus(int code, String reason)
    {
        this.code = code;
        this.reason = reason;
    }


    @Override
    public int code()
    {
        return code;
    }


    @Override
    public String reason()
    {
        return reason;
    }


    @Override
    public boolean isInformational()
    {
        return code >= 100 && code < 200;
    }


    @Override
    public boolean isRedirect()
    {
        return code >= 300 && code < 400;
    }


    @Override
    public boolean isError()
    {
        return code >= 400;
    }


    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof HttpStatus && ((HttpStatus) obj).code() == code;
    }


    @Override
    public int hashCode()
    {
        return code;
    }


    @Override
    public String toString()
    {
        return code + " " + reason;
    }
}
