// Stand-in for tc.a_2, a shortened library class: the predicate that holds when all the given
// predicates hold.
package tc;

public final class a_2<T> implements sc.a_2<T>
{
    private final sc.a_2<? super T>[] predicates;


    @SafeVarargs
    public a_2(sc.a_2<? super T>... predicates)
    {
        this.predicates = predicates;
    }


    @Override
    public boolean a(T element)
    {
        for (sc.a_2<? super T> predicate : predicates)
        {
            if (!predicate.a(element))
            {
                return false;
            }
        }
        return true;
    }
}
