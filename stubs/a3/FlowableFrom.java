// Part of the stand-in for the reactive-streams library (a3.c_2 and its operators): a flowable whose
// items a body hands to a sink. The stand-in's sources and operators are synchronous: subscribing runs
// the body on the caller's thread; it stops when the subscriber cancels. The body's failure goes to the
// subscriber's a, its end to c.
package a3;

import java.util.concurrent.atomic.AtomicBoolean;

final class FlowableFrom<T> extends c_2<T>
{
    /**
     * Takes an item; false when no more items are wanted.
     */
    interface Sink<T>
    {
        boolean next(T item) throws Throwable;
    }


    interface Body<T>
    {
        void run(Sink<T> sink) throws Throwable;
    }


    private final Body<T> body;


    FlowableFrom(Body<T> body)
    {
        this.body = body;
    }


    @Override
    protected void G(final dg.b_2<? super T> subscriber)
    {
        final AtomicBoolean cancelled = new AtomicBoolean();
        subscriber.g(new dg.c_2()
        {
            @Override
            public void k(long n)
            {
            }


            @Override
            public void cancel()
            {
                cancelled.set(true);
            }
        });
        try
        {
            body.run(item -> {
                if (cancelled.get())
                {
                    return false;
                }
                subscriber.e(item);
                return !cancelled.get();
            });
        }
        catch (Throwable e)
        {
            c3.b_2.b(e);
            if (!cancelled.get())
            {
                subscriber.a(e);
            }
            return;
        }
        if (!cancelled.get())
        {
            subscriber.c();
        }
    }


    /**
     * Subscribes to the given publisher (whose items come synchronously) and hands each item to the sink until it wants
     * no more; throws the publisher's error.
     */
    static <T> void drain(dg.a_2<? extends T> source, final Sink<? super T> sink) throws Throwable
    {
        final Throwable[] error = new Throwable[1];
        source.subscribe(new dg.b_2<T>()
        {
            private dg.c_2 subscription;


            @Override
            public void g(dg.c_2 subscription)
            {
                this.subscription = subscription;
                subscription.k(Long.MAX_VALUE);
            }


            @Override
            public void e(T item)
            {
                try
                {
                    if (!sink.next(item))
                    {
                        subscription.cancel();
                    }
                }
                catch (Throwable e)
                {
                    error[0] = e;
                    subscription.cancel();
                }
            }


            @Override
            public void a(Throwable e)
            {
                error[0] = e;
            }


            @Override
            public void c()
            {
            }
        });
        if (error[0] != null)
        {
            throw error[0];
        }
    }
}
