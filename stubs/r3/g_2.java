// Stand-in for r3.g_2, a shortened reactive-streams library class: i checks that a subscriber gets its
// subscription only once; otherwise the new subscription is cancelled and the fault reported.
package r3;

import dg.c_2;

public final class g_2
{
    private g_2()
    {
    }


    public static boolean i(c_2 current, c_2 next)
    {
        if (next == null)
        {
            v3.a_2.r(new NullPointerException("next is null"));
            return false;
        }
        if (current != null)
        {
            next.cancel();
            v3.a_2.r(new IllegalStateException("Subscription already set!"));
            return false;
        }
        return true;
    }
}
