// Stand-in for d3.h_2, a shortened reactive-streams library type: a function that may throw.
package d3;

public interface h_2<T, R>
{
    R a(T value) throws Throwable;
}
