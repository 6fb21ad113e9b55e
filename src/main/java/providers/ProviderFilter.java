/*
 * Passes providers whose servers iterator has at least one element; a provider whose servers()
 * throws AccountServiceException is rejected rather than failing.
 */
package providers;

import java.util.function.Predicate;

import accounts.AccountServiceException;
import accountinfo.AttendeeWriter;

/**
 * Accepts the providers that offer at least one service.
 */
public final class ProviderFilter implements Predicate<AttendeeWriter>
{
    @Override
    public boolean test(AttendeeWriter provider)
    {
        try
        {
            return provider.servers().hasNext();
        }
        catch (AccountServiceException e)
        {
            return false;
        }
    }
}
