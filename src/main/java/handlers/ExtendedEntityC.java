package handlers;

import android.accounts.Account;
import android.content.Context;

import com.taltevel.auerswald.R;

import java.util.Optional;

import accountinfo.AttendeeWriter;
import loading.IntValueEntity;

/**
 * The provider data the given handler loads, for accounts of this app's own account type only.
 */
public final class ExtendedEntityC implements IntValueEntity
{
    private final IntValueEntity delegate;


    public ExtendedEntityC(IntValueEntity delegate)
    {
        this.delegate = delegate;
    }


    @Override
    public Optional<AttendeeWriter> load(Context context, Account account) throws Exception
    {
        if (!context.getString(R.string.account_type).equals(account.type))
        {
            return Optional.empty();
        }
        return delegate.load(context, account);
    }
}
