// Stand-in for qc.a_2, a shortened library interface: a pair of values; b() gives the first, a() the
// second.
package qc;

public interface a_2<A, B>
{
    A a();

    B b();
}
