package entities;

/**
 * The app as it names itself to a server: its package name and version code, the product token of its User-Agent.
 */
public final class ExtendedEntityA
{
    private final String name;
    private final String version;


    public ExtendedEntityA(String name, String version)
    {
        this.name = name;
        this.version = version;
    }


    /**
     * The User-Agent product token ("name/version").
     */
    public nb.x_2 product()
    {
        return new nb.x_2(name, version);
    }
}
