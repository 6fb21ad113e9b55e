// Stand-in for dg.b_2, a shortened reactive-streams type: a subscriber. It gets its subscription (g),
// then items (e), then an error (a) or completion (c).
package dg;

public interface b_2<T>
{
    void g(c_2 subscription);

    void e(T item);

    void a(Throwable error);

    void c();
}
