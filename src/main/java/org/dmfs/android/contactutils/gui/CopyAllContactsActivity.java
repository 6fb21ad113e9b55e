package org.dmfs.android.contactutils.gui;

import android.accounts.Account;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import org.dmfs.android.contactutils.service.CopyWorkerService;


/**
 * Copies all contacts of the accounts the user selects into one account of the given destination types. The user first picks the
 * destination account, then the source accounts; the copy button hands both to the {@link CopyWorkerService} through a
 * {@link CopyProgressFragment}, which shows the progress.
 * <p>
 * Extras: {@link #EXTRA_DESTINATION_ACCOUNT_TYPES} (String[], the account types to copy into) and {@link #EXTRA_WAIT_FOR_SYNC} (boolean,
 * copy only after the destination account has been synced).
 */
public class CopyAllContactsActivity extends FragmentActivity implements AccountSelectionFragment.AccountSelectionCallback, View.OnClickListener
{
	public static final String EXTRA_DESTINATION_ACCOUNT_TYPES = "org.dmfs.android.contactutils.DESTINATION_ACCOUNT_TYPES";
	public static final String EXTRA_WAIT_FOR_SYNC = "org.dmfs.android.contactutils.WAIT_FOR_SYNC";

	private static final int STEP_DESTINATION = 1;
	private static final int STEP_SOURCES = 2;
	private static final int STEP_COPY = 3;

	private int mStep = STEP_DESTINATION;
	private Account mDestination;
	private Account[] mSources = new Account[0];
	private Button mCopyButton;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.copy_all_contacts);
		mCopyButton = findViewById(R.id.copy_button);
		mCopyButton.setOnClickListener(this);

		if (savedInstanceState == null)
		{
			showFragment(AccountSelectionFragment.newInstance(STEP_DESTINATION, null, false, true, true, false,
				getIntent().getStringArrayExtra(EXTRA_DESTINATION_ACCOUNT_TYPES)));
		}
		else
		{
			mStep = savedInstanceState.getInt("step");
			mDestination = savedInstanceState.getParcelable("destination");
			Parcelable[] sources = savedInstanceState.getParcelableArray("sources");
			mSources = new Account[sources.length];
			System.arraycopy(sources, 0, mSources, 0, sources.length);
		}
		updateButton();
	}


	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("step", mStep);
		outState.putParcelable("destination", mDestination);
		outState.putParcelableArray("sources", mSources);
	}


	@Override
	public void onAccountsSelected(int callbackId, Account[] accounts)
	{
		if (callbackId == STEP_DESTINATION && accounts.length > 0)
		{
			// single choice: the clicked account is the destination, next pick the accounts to copy from
			mDestination = accounts[0];
			mSources = new Account[0];
			mStep = STEP_SOURCES;
			showFragment(AccountSelectionFragment.newInstance(STEP_SOURCES, mDestination, false, false, false, true, (String[]) null));
		}
		else if (callbackId == STEP_SOURCES)
		{
			mSources = accounts;
		}
		updateButton();
	}


	@Override
	public void onCancel(int callbackId)
	{
		// the selection made so far stays; a new source list starts with none (see onAccountsSelected)
	}


	@Override
	public void onClick(View v)
	{
		Intent copyIntent = new Intent(this, CopyWorkerService.class);
		copyIntent.setAction("insert_records");
		copyIntent.putExtra("source_accounts", mSources);
		copyIntent.putExtra("destination_account", mDestination);
		copyIntent.putExtra("initial_sync", getIntent().getBooleanExtra(EXTRA_WAIT_FOR_SYNC, false));

		CopyProgressFragment progressFragment = new CopyProgressFragment();
		progressFragment.setCopyIntent(copyIntent);
		mStep = STEP_COPY;
		showFragment(progressFragment);
		updateButton();
	}


	/**
	 * Shows the fragment in place of the current one. The account list looks its views up in the activity, so the current fragment's
	 * views are removed first, at once, before the next one is added.
	 */
	private void showFragment(android.app.Fragment fragment)
	{
		FragmentManager fragmentManager = getFragmentManager();
		android.app.Fragment current = fragmentManager.findFragmentById(R.id.fragment_container);
		if (current != null)
		{
			fragmentManager.beginTransaction().remove(current).commitNow();
		}
		fragmentManager.beginTransaction().add(R.id.fragment_container, fragment).commit();
	}


	/**
	 * The copy button is shown while the source accounts are picked and works once one is selected.
	 */
	private void updateButton()
	{
		mCopyButton.setVisibility(mStep == STEP_SOURCES ? View.VISIBLE : View.GONE);
		mCopyButton.setEnabled(mSources.length > 0);
	}
}
