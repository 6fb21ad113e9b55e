package handlers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.Optional;

import accountinfo.AttendeeWriter;
import documents.AttendeeEntity;
import loading.IntValueEntity;
import providerdata.EntityProvider;

/**
 * The provider data stored with an account when it was created (its user data "provider", a provider document).
 */
public final class DefaultAccountHandler implements IntValueEntity
{
    @Override
    public Optional<AttendeeWriter> load(Context context, Account account) throws Exception
    {
        String provider = AccountManager.get(context).getUserData(account, "provider");
        if (TextUtils.isEmpty(provider))
        {
            return Optional.empty();
        }
        return Optional.of(new EntityProvider(new AttendeeEntity(new JSONObject(provider))));
    }
}
