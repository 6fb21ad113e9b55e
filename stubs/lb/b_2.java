// Stand-in for lb.b_2, a shortened HTTP library class: the status of a response, from its code and
// reason phrase.
package lb;

import status.SimpleStatus;

public final class b_2 extends SimpleStatus
{
    public b_2(int code, String reason)
    {
        super(code, reason);
    }
}
