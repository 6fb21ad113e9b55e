// Stand-in for a3.m_2, a shortened reactive-streams library type: the source of an observable sequence.
package a3;

public interface m_2<T>
{
    /**
     * Subscribes the observer.
     */
    void b(n_2<? super T> observer);
}
