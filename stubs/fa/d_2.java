// Stand-in for fa.d_2, a shortened HTTP library exception: the request can't be carried out under the
// protocol's rules (an unusable URI, a refused redirect, ...).
package fa;

public class d_2 extends Exception
{
    public d_2(String message)
    {
        super(message);
    }


    public d_2(String message, Throwable cause)
    {
        super(message, cause);
    }
}
