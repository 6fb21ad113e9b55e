// Stand-in for dg.a_2, a shortened reactive-streams type: a publisher of items to subscribers.
package dg;

public interface a_2<T>
{
    void subscribe(b_2<? super T> subscriber);
}
