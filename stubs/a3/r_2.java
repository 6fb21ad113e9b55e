// Stand-in for a3.r_2, a shortened reactive-streams library type: the source of a single item.
package a3;

public interface r_2<T>
{
    void subscribe(q_2<? super T> observer);
}
