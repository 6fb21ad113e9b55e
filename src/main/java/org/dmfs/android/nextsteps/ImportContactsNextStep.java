/*
 * A next step that launches CopyAllContactsActivity to copy all contacts into accounts of two
 * configured types. Its texts come from string resources, and it always reports itself available.
 */
package org.dmfs.android.nextsteps;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import org.dmfs.android.contactutils.gui.CopyAllContactsActivity;

import res.StringRes;

import steps.NextStep;

/**
 * Creates an intent to import all contacts
 * 
 *
 */
public class ImportContactsNextStep extends NextStep
{

	public ImportContactsNextStep(Context context, Account account)
	{
		super(context, account);
	}


	@Override
	public Intent createIntent()
	{

		Intent intent = new Intent(mContext, CopyAllContactsActivity.class);
		intent.setPackage(mContext.getPackageName());
		// Destination types are the primary and then the secondary account type resources, and
		// both are passed together as one string array.
		intent.putExtra("org.dmfs.android.contactutils.DESTINATION_ACCOUNT_TYPES", new String[] { mContext.getString(StringRes.PRIMARY_ACCOUNT_TYPE),
				mContext.getString(StringRes.SECONDARY_ACCOUNT_TYPE) });
		intent.putExtra("org.dmfs.android.contactutils.WAIT_FOR_SYNC", true);
		return intent;
	}


	@Override
	public String buttonText()
	{
		return mContext.getString(StringRes.IMPORT_CONTACTS_BUTTON);
	}


	@Override
	public String description()
	{
		// The app name fills the single format argument of the description resource.
		return mContext.getString(StringRes.IMPORT_CONTACTS_DESCRIPTION, mContext.getString(StringRes.APP_NAME));
	}


	@Override
	public String title()
	{
		return mContext.getString(StringRes.IMPORT_CONTACTS_TITLE);
	}


	@Override
	public boolean isAvailable()
	{
		return true;
	}

}
