// Part of the stand-in for the reactive-streams library: the parallel flowable that a3.c_2.C(rails)
// gives (runOn g, flatMap a, map e, sequential i). The stand-in runs the rails one after the other on
// the subscriber's thread, so items keep their order and the first one ends the work when only one is
// wanted.
package a3;

import java.util.function.Function;

public final class ParallelFlowable<T>
{
    private final c_2<T> source;


    ParallelFlowable(c_2<T> source)
    {
        this.source = source;
    }


    /**
     * Runs the rails on the given scheduler.
     */
    public ParallelFlowable<T> g(o_2 scheduler)
    {
        return this;
    }


    public <R> ParallelFlowable<R> a(Function<? super T, ? extends dg.a_2<? extends R>> mapper)
    {
        return new ParallelFlowable<R>(source.p(mapper));
    }


    public <R> ParallelFlowable<R> e(Function<? super T, ? extends R> mapper)
    {
        return new ParallelFlowable<R>(source.w(mapper));
    }


    /**
     * The items of all rails as one flowable.
     */
    public c_2<T> i()
    {
        return source;
    }
}
