// Stand-in for s3.b_2, a shortened reactive-streams library class: holds the errors of a stream. c adds
// an error (reported elsewhere and false once terminated), d terminates it (reporting a held error), f
// terminates it and ends the subscriber with the held error or completion.
package s3;

import java.util.concurrent.atomic.AtomicReference;

public final class b_2 extends AtomicReference<Throwable>
{
    private boolean add(Throwable error)
    {
        for (;;)
        {
            Throwable current = get();
            if (current == g_2.TERMINATED)
            {
                return false;
            }
            Throwable next;
            if (current == null)
            {
                next = error;
            }
            else
            {
                next = new RuntimeException("Multiple exceptions");
                next.addSuppressed(current);
                next.addSuppressed(error);
            }
            if (compareAndSet(current, next))
            {
                return true;
            }
        }
    }


    private Throwable terminate()
    {
        Throwable current = get();
        if (current != g_2.TERMINATED)
        {
            current = getAndSet(g_2.TERMINATED);
        }
        return current;
    }


    public boolean c(Throwable error)
    {
        if (add(error))
        {
            return true;
        }
        v3.a_2.r(error);
        return false;
    }


    public void d()
    {
        Throwable error = terminate();
        if (error != null && error != g_2.TERMINATED)
        {
            v3.a_2.r(error);
        }
    }


    public void f(dg.b_2<?> subscriber)
    {
        Throwable error = terminate();
        if (error == null)
        {
            subscriber.c();
        }
        else if (error != g_2.TERMINATED)
        {
            subscriber.a(error);
        }
    }
}
