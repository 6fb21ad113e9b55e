// Stand-in for rc.c_2, a shortened library class: the pair of the two given values; b() gives the
// first, a() the second.
package rc;

public final class c_2<B, A> implements qc.a_2<A, B>
{
    private final B first;
    private final A second;

    public c_2(B first, A second)
    {
        this.first = first;
        this.second = second;
    }

    @Override
    public A a()
    {
        return second;
    }

    @Override
    public B b()
    {
        return first;
    }
}
