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
}
