// Stand-in for sc.a_2, a shortened library type: a predicate, tested with a(element).
package sc;

public interface a_2<T>
{
    boolean a(T element);
}
