// Stand-in for a3.l_2, a shortened reactive-streams library class: an observable sequence. Subscribing
// (b) hands the observer to the subclass's v.
package a3;

import java.util.Objects;

public abstract class l_2<T> implements m_2<T>
{
    @Override
    public final void b(n_2<? super T> observer)
    {
        Objects.requireNonNull(observer, "observer is null");
        try
        {
            v(observer);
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
     * Does the work of subscribing the observer.
     */
    protected abstract void v(n_2<? super T> observer);
}
