package pushservice;

import app.sync2.SyncKeys;

/**
 * Starts a sync of one authority of a subscribed account when a push message concerns it.
 */
public interface SyncRequester
{
	void requestPushSync(SyncKeys.AccountEntry accountEntry, String authority);
}
