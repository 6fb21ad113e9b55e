package transport;

import android.content.Context;
import android.os.Bundle;

import java.net.URI;

import app.sync2.SyncKeys;
import items.SyncItem;
import pushservice.SyncRequester;

/**
 * A push transport (e.g. GCM): registers the device with it and turns its messages into syncs.
 */
public interface TransportHandler
{
	URI getUri();

	boolean isAvailable(Context context);

	/**
	 * The transport's client data to subscribe the account with, or null when there's nothing (new) to subscribe.
	 */
	String getRegistration(Context context, SyncKeys.AccountEntry accountEntry, SyncItem syncItem, boolean forRegistration);

	void onPushMessage(Context context, SyncKeys.AccountEntry accountEntry, Bundle push, SyncRequester allAccounts);
}
