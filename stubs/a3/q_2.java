// Stand-in for a3.q_2, a shortened reactive-streams library type: the observer of a single. It gets its
// disposable (d), then one item (b) or an error (a).
package a3;

import b3.d_2;

public interface q_2<T>
{
    void d(d_2 disposable);

    void b(T item);

    void a(Throwable error);
}
