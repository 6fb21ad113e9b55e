// Stand-in for the HTTP library's status of a response without a known status: code 0.
package status;

public final class DefaultStatus extends SimpleStatus
{
    public DefaultStatus()
    {
        super(0, "Unknown");
    }
}
