// Stand-in for a9.a_2, a shortened DAV library class: the property the discovery asks for, the user's
// principal (m8.a_2.a).
package a9;

public final class a_2
{
    public m8.a_2 a()
    {
        return m8.a_2.a;
    }
}
