package retrypolicy;

/**
 * How often a failed request is tried again.
 */
public final class RetryCount
{
    private final int retries;


    public RetryCount(int retries)
    {
        this.retries = retries;
    }


    public int value()
    {
        return retries;
    }
}
