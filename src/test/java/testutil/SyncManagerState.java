package testutil;

import android.accounts.Account;
import android.content.ContentResolver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;


/**
 * The sync manager's state, which Robolectric lacks: a requested sync stays pending, as no sync manager runs it here.
 */
@Implements(ContentResolver.class)
public class SyncManagerState extends ShadowContentResolver
{
	@Implementation
	protected static boolean isSyncPending(Account account, String authority)
	{
		Status status = getStatus(account, authority);
		return status != null && status.syncRequests > 0;
	}
}
