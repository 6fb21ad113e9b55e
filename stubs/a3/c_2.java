// Stand-in for a3.c_2, a shortened reactive-streams library class: a flowable, a publisher with
// backpressure. Subscribing (F, or subscribe) hands the subscriber to the subclass's G.
package a3;

import java.util.Objects;

public abstract class c_2<T> implements dg.a_2<T>
{
    @Override
    public final void subscribe(dg.b_2<? super T> subscriber)
    {
        Objects.requireNonNull(subscriber, "subscriber is null");
        G(subscriber);
    }


    public final void F(f_2<? super T> subscriber)
    {
        Objects.requireNonNull(subscriber, "subscriber is null");
        try
        {
            G(subscriber);
        }
        catch (NullPointerException e)
        {
            throw e;
        }
        catch (Throwable e)
        {
            c3.b_2.b(e);
            v3.a_2.r(e);
            NullPointerException npe = new NullPointerException("Actually not, but can't throw other exceptions due to RS");
            npe.initCause(e);
            throw npe;
        }
    }


    /**
     * Does the work of subscribing the subscriber.
     */
    protected abstract void G(dg.b_2<? super T> subscriber);


    // The operators below (provision's additions) are synchronous: see FlowableFrom.

    /**
     * The flowable of the one item the callable gives.
     */
    public static <T> c_2<T> t(java.util.concurrent.Callable<? extends T> callable)
    {
        return new FlowableFrom<T>(sink -> sink.next(callable.call()));
    }


    /**
     * The flowable of the items of the Iterable.
     */
    public static <T> c_2<T> u(Iterable<? extends T> items)
    {
        return new FlowableFrom<T>(sink -> {
            for (T item : items)
            {
                if (!sink.next(item))
                {
                    return;
                }
            }
        });
    }


    /**
     * The flowable that fails with the given error.
     */
    public static <T> c_2<T> n(Throwable error)
    {
        return new FlowableFrom<T>(sink -> {
            throw error;
        });
    }


    /**
     * flatMapIterable: the items of the Iterables the mapper gives for each item.
     */
    public final <R> c_2<R> r(java.util.function.Function<? super T, ? extends Iterable<? extends R>> mapper)
    {
        return new FlowableFrom<R>(sink -> FlowableFrom.drain(this, item -> {
            for (R result : mapper.apply(item))
            {
                if (!sink.next(result))
                {
                    return false;
                }
            }
            return true;
        }));
    }


    /**
     * map.
     */
    public final <R> c_2<R> w(java.util.function.Function<? super T, ? extends R> mapper)
    {
        return new FlowableFrom<R>(sink -> FlowableFrom.drain(this, item -> sink.next(mapper.apply(item))));
    }


    /**
     * distinct: each item once.
     */
    public final c_2<T> g()
    {
        return new FlowableFrom<T>(sink -> {
            java.util.Set<T> seen = new java.util.HashSet<>();
            FlowableFrom.drain(this, item -> !seen.add(item) || sink.next(item));
        });
    }


    /**
     * concatMap: the items of the publishers the mapper gives, one publisher after the other.
     */
    public final <R> c_2<R> p(java.util.function.Function<? super T, ? extends dg.a_2<? extends R>> mapper)
    {
        return new FlowableFrom<R>(sink -> FlowableFrom.drain(this, item -> {
            final boolean[] more = { true };
            FlowableFrom.drain(mapper.apply(item), result -> more[0] = sink.next(result));
            return more[0];
        }));
    }


    /**
     * parallel: the items split on the given number of rails.
     */
    public final ParallelFlowable<T> C(int rails)
    {
        return new ParallelFlowable<T>(this);
    }


    /**
     * onErrorResumeNext: on an error, the items of the publisher the function gives for it.
     */
    public final c_2<T> A(java.util.function.Function<? super Throwable, ? extends dg.a_2<? extends T>> resume)
    {
        return new FlowableFrom<T>(sink -> {
            dg.a_2<? extends T> next;
            try
            {
                FlowableFrom.drain(this, sink);
                return;
            }
            catch (Throwable e)
            {
                next = resume.apply(e);
            }
            FlowableFrom.drain(next, sink);
        });
    }


    /**
     * doOnNext.
     */
    public final c_2<T> j(java.util.function.Consumer<? super T> action)
    {
        return new FlowableFrom<T>(sink -> FlowableFrom.drain(this, item -> {
            action.accept(item);
            return sink.next(item);
        }));
    }


    /**
     * switchIfEmpty: the items of the other publisher if this one has none.
     */
    public final c_2<T> H(dg.a_2<? extends T> other)
    {
        return new FlowableFrom<T>(sink -> {
            final boolean[] any = { false };
            FlowableFrom.drain(this, item -> {
                any[0] = true;
                return sink.next(item);
            });
            if (!any[0])
            {
                FlowableFrom.drain(other, sink);
            }
        });
    }


    /**
     * firstOrError: the first item; NoSuchElementException if there is none.
     */
    public final g_2<T> o()
    {
        return g_2.e(emitter -> {
            final boolean[] any = { false };
            FlowableFrom.drain(this, item -> {
                any[0] = true;
                emitter.b(item);
                return false;
            });
            if (!any[0])
            {
                emitter.a(new java.util.NoSuchElementException());
            }
        });
    }
}
