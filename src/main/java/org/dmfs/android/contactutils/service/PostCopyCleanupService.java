/*
 * Handles each intent on the IntentService worker thread by creating a ContactsHelper from the
 * context saved in onCreate, then opening and closing it with nothing in between. onBind returns
 * null, so clients cannot bind.
 */
package org.dmfs.android.contactutils.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import helper.ContactsHelper;

/**
 * Opens and closes the contacts helper for each handled intent.
 */
public class PostCopyCleanupService extends IntentService
{

	private ContactsHelper contactsHelper;
	private Context context;

	public PostCopyCleanupService()
	{
		super("PostCopyCleanupService");
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		context = getBaseContext();
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		contactsHelper = new ContactsHelper(context);
		contactsHelper.open();
		contactsHelper.close();
	}
}
