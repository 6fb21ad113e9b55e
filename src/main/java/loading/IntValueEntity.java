package loading;

import android.accounts.Account;
import android.content.Context;

import java.util.Optional;

import accountinfo.AttendeeWriter;

/**
 * Loads the provider data (the provider with its servers) of an account, if it has any.
 */
public interface IntValueEntity
{
    Optional<AttendeeWriter> load(Context context, Account account) throws Exception;
}
