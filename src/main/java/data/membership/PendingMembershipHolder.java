/*
 * Lazily builds one shared UriRegistry on the first call and registers two paths under it. The
 * authority is the package name of the first caller's context plus ".pendingmemberships". Later
 * calls return that same instance and ignore their context.
 */
package data.membership;

import android.content.Context;

/**
 * Holds the single {@link UriRegistry} for the pending memberships provider.
 */
public final class PendingMembershipHolder
{
    private static UriRegistry instance;

    public static synchronized UriRegistry getInstance(final Context context)
    {
        if (null == instance)
        {
            final String authority =
                    context.getApplicationInfo().packageName + ".pendingmemberships";

            instance = new UriRegistry(authority);

            instance.addUri("pending_memberships");
            instance.addUri("trigger_flush");
        }

        return instance;
    }
}
