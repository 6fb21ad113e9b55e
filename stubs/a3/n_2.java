// Stand-in for a3.n_2, a shortened reactive-streams library type: the observer of an observable. It gets
// its disposable (d), then items (e), then an error (a) or completion (c).
package a3;

import b3.d_2;

public interface n_2<T>
{
    void d(d_2 disposable);

    void e(T item);

    void a(Throwable error);

    void c();
}
