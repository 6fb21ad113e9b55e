// Stand-in for s3.c_2, a shortened reactive-streams library class: a adds a request to the requested
// count, capped at Long.MAX_VALUE (unbounded), and returns the count before.
package s3;

import java.util.concurrent.atomic.AtomicLong;

public final class c_2
{
    private c_2()
    {
    }


    public static long a(AtomicLong requested, long n)
    {
        for (;;)
        {
            long current = requested.get();
            if (current == Long.MAX_VALUE)
            {
                return Long.MAX_VALUE;
            }
            long next = current + n;
            if (next < 0L)
            {
                next = Long.MAX_VALUE;
            }
            if (requested.compareAndSet(current, next))
            {
                return current;
            }
        }
    }
}
