// Stand-in for w3.a_2, a shortened reactive-streams library class: the schedulers. b() is the one for
// blocking I/O work.
package w3;

public final class a_2
{
    private final static a3.o_2 IO = new a3.o_2()
    {
    };


    private a_2()
    {
    }


    public static a3.o_2 b()
    {
        return IO;
    }
}
