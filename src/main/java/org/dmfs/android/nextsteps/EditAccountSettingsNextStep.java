/*
 * A next step that opens this app's account settings screen for the given account. Its button,
 * title and description texts come from string resources, and it is always available.
 */
package org.dmfs.android.nextsteps;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import res.StringRes;

import steps.NextStep;

/**
 * A NextStep to edit account settings.
 *
 */
public class EditAccountSettingsNextStep extends NextStep
{

	public EditAccountSettingsNextStep(Context context, Account account)
	{
		super(context, account);
	}


	@Override
	public Intent createIntent()
	{
		Intent intent = new Intent("org.dmfs.android.ACCOUNT_SETTINGS");
		// Limiting the intent to this app's package keeps the action from resolving to another
		// app. The account travels in the "account" extra.
		intent.setPackage(mContext.getPackageName());
		intent.putExtra("account", mAccount);
		return intent;
	}


	@Override
	public String buttonText()
	{
		return mContext.getString(StringRes.EDIT_SETTINGS_BUTTON);
	}


	@Override
	public String description()
	{
		// The app name fills the description resource's format argument.
		return mContext.getString(StringRes.EDIT_SETTINGS_DESCRIPTION, mContext.getString(StringRes.APP_NAME));
	}


	@Override
	public String title()
	{
		return mContext.getString(StringRes.EDIT_SETTINGS_TITLE);
	}


	@Override
	public boolean isAvailable()
	{
		return true;
	}
}
