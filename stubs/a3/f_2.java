// Stand-in for a3.f_2, a shortened reactive-streams library type: a subscriber of a flowable.
package a3;

public interface f_2<T> extends dg.b_2<T>
{
}
