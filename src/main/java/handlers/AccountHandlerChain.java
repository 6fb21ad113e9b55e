package handlers;

import android.accounts.Account;
import android.content.Context;

import java.util.Optional;

import accountinfo.AttendeeWriter;
import loading.IntValueEntity;

/**
 * Asks the given handlers in turn for the provider data of an account; the first that has some answers.
 */
public final class AccountHandlerChain implements IntValueEntity
{
    private final IntValueEntity[] handlers;


    public AccountHandlerChain(IntValueEntity... handlers)
    {
        this.handlers = handlers;
    }


    @Override
    public Optional<AttendeeWriter> load(Context context, Account account) throws Exception
    {
        for (IntValueEntity handler : handlers)
        {
            Optional<AttendeeWriter> result = handler.load(context, account);
            if (result.isPresent())
            {
                return result;
            }
        }
        return Optional.empty();
    }
}
