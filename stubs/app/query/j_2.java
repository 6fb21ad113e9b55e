// Stand-in for app.query.j_2, the shortened library name of a set of query rows (app.query.k_2); its
// iterator must be closed.
package app.query;

public interface j_2<T> extends Iterable<k_2<T>>
{
    @Override
    m5.a_2<k_2<T>> iterator();
}
