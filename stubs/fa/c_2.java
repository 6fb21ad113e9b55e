// Stand-in for fa.c_2, a shortened HTTP library exception: a protocol error, a response that breaks the
// HTTP protocol.
package fa;

public class c_2 extends Exception
{
    public c_2(String message)
    {
        super(message);
    }
}
