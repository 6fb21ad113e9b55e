// Stand-in for xc.a_2, a shortened library type: a value that is given by value().
package xc;

public interface a_2<T>
{
    T value();
}
