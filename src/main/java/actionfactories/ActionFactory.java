package actionfactories;

import android.accounts.Account;

import java.util.function.BiFunction;
import java.util.function.Function;

import actions.ReminderEntity;
import functions.Transformer;
import matching.AccountMatcher;
import provisioning.AccountSpec;

/**
 * Makes the action for one match of device accounts and account specs: one for an account with its spec, one for an
 * account without spec and one for a spec without account.
 */
public final class ActionFactory<A extends Account, S extends AccountSpec> implements Transformer<AccountMatcher.Match<A, S>, ReminderEntity>
{
    private final BiFunction<A, S, ReminderEntity> matched;
    private final Function<A, ReminderEntity> accountOnly;
    private final Function<S, ReminderEntity> specOnly;


    public ActionFactory(BiFunction<A, S, ReminderEntity> matched, Function<A, ReminderEntity> accountOnly, Function<S, ReminderEntity> specOnly)
    {
        this.matched = matched;
        this.accountOnly = accountOnly;
        this.specOnly = specOnly;
    }


    @Override
    public ReminderEntity transform(AccountMatcher.Match<A, S> match)
    {
        if (match.left == null)
        {
            return specOnly.apply(match.right);
        }
        return match.right == null ? accountOnly.apply(match.left) : matched.apply(match.left, match.right);
    }
}
