// Stand-in for m8.a_2, a shortened DAV library class: the name of a WebDAV property (namespace and local
// name). a is DAV:current-user-principal, which every CalDAV/CardDAV server answers for a user.
package m8;

public final class a_2
{
    public final static a_2 a = new a_2("DAV:", "current-user-principal");

    public final String namespace;
    public final String name;


    public a_2(String namespace, String name)
    {
        this.namespace = namespace;
        this.name = name;
    }


    @Override
    public boolean equals(Object o)
    {
        return o instanceof a_2 && ((a_2) o).namespace.equals(namespace) && ((a_2) o).name.equals(name);
    }


    @Override
    public int hashCode()
    {
        return namespace.hashCode() * 31 + name.hashCode();
    }
}
