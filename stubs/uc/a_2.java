// Stand-in for uc.a_2, a shortened library class: base class of predicates that test with the predicate
// they are built on.
package uc;

public abstract class a_2<T> implements sc.a_2<T>
{
    private final sc.a_2<T> delegate;


    public a_2(sc.a_2<T> delegate)
    {
        this.delegate = delegate;
    }


    @Override
    public final boolean a(T element)
    {
        return delegate.a(element);
    }
}
