// Stand-in for nb.x_2, a shortened HTTP library class: a product token of the User-Agent header, a
// name and a version ("name/version").
package nb;

public final class x_2
{
    private final String name;
    private final String version;


    public x_2(String name, String version)
    {
        this.name = name;
        this.version = version;
    }


    @Override
    public String toString()
    {
        return version == null ? name : name + "/" + version;
    }
}
