package org.dmfs.draterix.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.ids.main.IdRes;
import app.ids.main.LayoutRes;
import res.StringRes;

/**
 * <p>
 * An activity that verifies the user's password.
 * </p>
 * <p>
 * Clients can call this activity in one of two modes.
 * </p>
 * <p>
 * In the first mode a user enters a password and this password is verified and stored on success.
 * </p>
 * <p>
 * In the second mode (<em>confirm</em>) the password is only verified and the result of the verification is returned to the activity.
 * </p>
 * <p>
 * Clients should pass the following extra data when starting this activity.
 * 
 * <dl>
 * <dt>account [Required]</dt>
 * <dd>an instance of {@link Account} this activity was launched for</dd>
 * <dt>[label | icon] [Optional]</dt>
 * <dd>Either a {@link String} with a resource name or an int resource id.</dd>
 * <dt>confirm [Optional]</dt>
 * <dd>A boolean value. If it is set only the second mode is applicable and the activity will finish after verifying the password.</dd>
 * <dt>return [Optional]</dt>
 * <dd>A boolean value. If it is set the correct user password will be returned to the activity.</dd>
 * <dt>password [Optional]</dt>
 * <dd>A {@link String} defining an optional default password text shown in the corresponding {@link EditText} field.</dd>
 * <dt>org.dmfs.PasswordQuery.notificationId [Optional]</dt>
 * <dd>An int (or a {@link String} containing an int) defining an optional notification to be cancelled on successful password verification.</dd>
 * </dl>
 * 
 * </p>
 * <p>
 * Callbacks to clients depend on the mode:
 * <ul>
 * <li>
 * <dl>
 * <dt>booleanResult</dt>
 * <dd>boolean value indicating success or failure</dd>
 * </dl>
 * signalling success or failure of the password verification</li>
 * <li>
 * <dl>
 * <dt>authAccount</dt>
 * <dd>name of the account. In fact this is simply the value passed into this activity in the intent's extra data.</dd>
 * <dt>accountType</dt>
 * <dd>the account's type. In fact this is simply the value passed into this activity in the intent's extra data.</dd>
 * <dt>{@link AccountManager#KEY_AUTHTOKEN}</dt>
 * <dd>the user's entered password (only if the user passed the verification and <em>return</em> was set to true)</dd>
 * </dl>
 * </li>
 * </ul>
 * </p>
 */
public abstract class PasswordQuery extends AccountAuthenticatorActivity
{

	/**
	 * A tag used to identify log messages from this class.
	 */
	private static final String TAG = "org.dmfs.PasswordQuery";
	/**
	 * Package visible because OAuth2PasswordCheck reads the same extra key.
	 */
	static final String NOTIFICATION_ID = "org.dmfs.PasswordQuery.notificationId";

	/**
	 * The view used to enter the password.
	 */
	private EditText passwordField;

	/**
	 * The account whose password is currently being verifiey.
	 */
	private Account account;

	/**
	 * An optional notification id to be discarded when the password is ok.
	 */
	private int notificationId;

	/**
	 * The password the user has currently entered.
	 */
	private String password;

	/**
	 * A thread to run the actual password verification procedure.
	 */
	private VerificationThread verificationThread;

	/**
	 * Shall the new password be returned or only the information if it's valid?
	 */
	private boolean confirmOnly;

	/**
	 * Shall the new password be returned?
	 */
	private boolean returnAuthToken;

	/**
	 * A holder for the {@link AccountManager}.
	 */
	private AccountManager accountManager;

	/**
	 * Handler used to post the verification result to the UI thread.
	 */
	private Handler handler;


	/**
	 * Runs verifyPassword off the UI thread. It is kept across configuration changes through
	 * onRetainNonConfigurationInstance, with the current activity swapped in via setActivity.
	 */
	private class VerificationThread extends Thread
	{
		private PasswordQuery activity;
		private boolean cancelled = false;


		/**
		 * Repeated calls do nothing. The flag is set before interrupting, so run() reports a
		 * cancellation. abortVerification must make verifyPassword return, because the cancel
		 * listener joins this thread on the UI thread.
		 */
		public final void cancelVerification()
		{
			if (!cancelled)
			{
				cancelled = true;
				interrupt();
				abortVerification();
			}

		}


		public void setActivity(PasswordQuery activity)
		{
			this.activity = activity;
		}


		@Override
		public final void run()
		{
			// As an inner class, this thread reads account, password and handler from the activity
			// instance that created it, even after setActivity attached a newer one.
			final int result = verifyPassword(account, password);
			if (cancelled)
			{
				handler.post(new Runnable()
				{
					public void run()
					{
						// If no activity is attached when this runs, the result is dropped.
						if (activity != null)
						{
							activity.onVerificationCancelled();
						}
					}
				});
			}
			else
			{
				handler.post(new Runnable()
				{
					public void run()
					{
						if (activity != null)
						{
							activity.finishWithResult(result);
						}
					}
				});
			}
		}

	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// set the view
		setContentView(LayoutRes.password_query);

		// try to get the VerficationThread from a previous instance
		verificationThread = (VerificationThread) getLastNonConfigurationInstance();

		Intent data = getIntent();

		// set the icon
		if (data.getStringExtra(EXTRA_ICON) != null)
		{
			// The extra is a resource name resolved in the app's package, e.g. "drawable/icon"
			// becomes "<package>:drawable/icon". Any failure keeps the layout's icon.
			try
			{
				((ImageView) findViewById(android.R.id.icon)).setImageResource(
					getResources().getIdentifier(getApplicationInfo().packageName + ":" + data.getStringExtra(EXTRA_ICON), null, null));
			}
			catch (Exception e)
			{
				// ignore
			}
		}
		else
		{
			// -1 means no icon given; only ids of 0 or more are applied.
			int iconId = data.getIntExtra(EXTRA_ICON, -1);
			if (iconId >= 0)
			{
				((ImageView) findViewById(android.R.id.icon)).setImageResource(iconId);
			}
		}

		// set the label
		if (data.getStringExtra(EXTRA_LABEL) != null)
		{
			((TextView) findViewById(IdRes.label)).setText(data.getStringExtra(EXTRA_LABEL));
		}
		else
		{
			int labelId = data.getIntExtra(EXTRA_LABEL, -1);
			if (labelId >= 0)
			{
				((TextView) findViewById(IdRes.label)).setText(labelId);
			}
		}

		// get the account
		account = data.getParcelableExtra(EXTRA_ACCOUNT);

		// set the account name
		((TextView) findViewById(IdRes.accountName)).setText(account.name);

		// try to get a default password from clients
		password = data.getStringExtra(EXTRA_PASSWORD);

		// shall the actual password be returned or only the success?
		confirmOnly = data.getBooleanExtra(EXTRA_CONFIRM, false);
		returnAuthToken = data.getBooleanExtra(EXTRA_RETURN, false);

		// feth password Field
		passwordField = (EditText) findViewById(IdRes.password);

		if (data.getStringExtra(NOTIFICATION_ID) != null)
		{
			try
			{
				notificationId = Integer.parseInt(data.getStringExtra(NOTIFICATION_ID));
			}
			catch (Exception e)
			{
				notificationId = -1;
			}
		}
		else
		{
			notificationId = data.getIntExtra(NOTIFICATION_ID, -1);
		}

		if (password != null)
		{
			passwordField.setText(password);
		}

		handler = new Handler();

		// A thread kept from the previous instance is reattached. The progress dialog is shown
		// again because onSaveInstanceState removed it.
		if (verificationThread != null)
		{
			verificationThread.setActivity(this);
			showDialog(DIALOG_VERIFY_PASSWORD);
		}
	}


	public AccountManager getAccountManager()
	{
		if (accountManager == null)
		{
			accountManager = AccountManager.get(getBaseContext());
		}
		return accountManager;
	}


	/**
	 * Removes the progress dialog while a verification is running and saves the entered password.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Removing the managed dialog here keeps it from being restored on its own; onCreate shows
		// it again for a running thread.
		if (verificationThread != null)
		{
			removeDialog(DIALOG_VERIFY_PASSWORD);
		}
		outState.putString("password", password);
	}


	/**
	 * This will be called when the "OK" button is clicked. It shows the password verification dialog, takes the entered password and starts a thread that
	 * verifies it.
	 * 
	 * @param view
	 */
	public void onOkClick(View view)
	{
		// start the verification thread if it's not already running
		if (verificationThread == null)
		{
			showDialog(DIALOG_VERIFY_PASSWORD);
			// The password is read on the UI thread before the thread starts, so verification uses
			// this value even if the field changes later.
			password = passwordField.getText().toString();
			verificationThread = new VerificationThread();
			verificationThread.setActivity(this);
			verificationThread.start();
		}
	}


	/**
	 * This will be called when the "Cancel" button is clicked. It will return {@link #RESULT_CANCELED}.
	 * 
	 * @param view
	 */
	public void onCancelClick(View view)
	{
		finishWithResult(RESULT_USER_CANCELLED);
	}


	/**
	 * This will be called when the activity is paused. We need to keep the thread alive.
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Detaches the old instance so results are not delivered to it; the next onCreate attaches
		// the new one.
		if (verificationThread != null)
		{
			verificationThread.setActivity(null);
		}
		return verificationThread;
	}


	/**
	 * Called when cancelling the verification was requested.
	 */
	protected void onVerificationCancelled()
	{
		// this method should be overridden to inform the user that the verification has been cancelled.
	}


	/**
	 * Called when the user cancelled the verification by clicking into the progress dialog. The actual verification logic should be abort itself when this
	 * method is called.
	 */
	protected abstract void abortVerification();


	/**
	 * Creates the password verification progress dialog and the error dialogs.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_VERIFY_PASSWORD:
				ProgressDialog dialog = new ProgressDialog(this);

				dialog.setMessage(getString(StringRes.davauthenticator_verifying));
				dialog.setIndeterminate(true);
				dialog.setCancelable(true);

				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						// join blocks the UI thread until verifyPassword returns. The thread then
						// posts onVerificationCancelled.
						verificationThread.cancelVerification();
						try
						{
							verificationThread.join();
						}
						catch (InterruptedException e)
						{
							Log.e(TAG, "thread canceled");
						}
						PasswordQuery.this.verificationThread = null;
					}
				});
				return dialog;
			case DIALOG_VERIFICATION_FAILED:
			case DIALOG_VERIFY_ENCRYPTED_CONNECTION_FAILED:
			case DIALOG_VERIFY_ENCRYPTED_CONNECTION_FAILED_HOST:
				// All error dialogs share one title, and their OK button only dismisses them.
				return new AlertDialog.Builder(this).setTitle(getString(StringRes.androiddav_error)).setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getDialogMessage(id)).setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener()
					{

						public void onClick(DialogInterface dialog, int which)
						{
						}
					}).create();
			default:
				return null;
		}
	}


	/**
	 * This method has to perform the actual password verification. It is called by a specially created thread. If this method is canceled by the user, the
	 * associated thread will be interrupted first.
	 * 
	 * @param account
	 *            the account whose password should be verified
	 * @param password
	 *            the password to verify
	 * @return {@link #RESULT_VERIFIED}, {@link #RESULT_AUTHENTICATION_FAILURE}, {@link #RESULT_IO_ERROR} or {@link #RESULT_ENCRYPTED_CONNECTION_FAILED},
	 *         whichever describes the result best
	 */
	protected abstract int verifyPassword(Account account, String password);


	/**
	 * This method has to store the verified password. It should at least update the account password stored in the {@link AccountManager}, but may store the
	 * password in other kind of system services.
	 * 
	 * @param account
	 *            the account whose password should be stored
	 * @param password
	 *            the password to store
	 */
	protected abstract void storePassword(Account account, String password);


	/**
	 * Gives the message for an error dialog id, or null for any other id.
	 */
	private String getDialogMessage(int id)
	{
		switch (id)
		{
			case DIALOG_VERIFICATION_FAILED:
				return getString(StringRes.davauthenticator_verification_io_error);
			case DIALOG_VERIFY_ENCRYPTED_CONNECTION_FAILED_HOST:
				return getString(StringRes.davauthenticator_verification_ssl_error_host);
			case DIALOG_VERIFY_ENCRYPTED_CONNECTION_FAILED:
				return getString(StringRes.davauthenticator_verification_ssl_error);
		}
		return null;

	}


	/**
	 * Shows the progress dialog, takes the entered password and starts a thread that verifies it.
	 */
	protected void startVerification()
	{
		// start the verification thread if it's not already running
		if (verificationThread == null)
		{
			showDialog(DIALOG_VERIFY_PASSWORD);
			password = passwordField.getText().toString();
			verificationThread = new VerificationThread();
			verificationThread.setActivity(this);
			verificationThread.start();
		}
	}


	/**
	 * This will be called by the handler method. It will be called only by the UI thread so it's sage to access any UI elements.
	 * 
	 * @param result
	 *            the result that should be returned to the activity or client
	 */
	void finishWithResult(int result)
	{
		if (verificationThread != null)
		{
			// wait for the verification thread and close the progress dialog
			try
			{
				// On the posted-result path, run() has already posted and is ending, so this
				// returns quickly. From the Cancel button it waits for a running verifyPassword.
				verificationThread.join();
			}
			catch (InterruptedException e)
			{
				Log.e(TAG, "thread canceled");
			}
			removeDialog(DIALOG_VERIFY_PASSWORD);
			verificationThread = null;
		}
		// The cases fall through on purpose. An authentication failure in confirm mode, and every
		// success, continue into building the result intent.
		switch (result)
		{

			case RESULT_IO_ERROR:
				showDialog(DIALOG_VERIFICATION_FAILED);
				return;
			case RESULT_ENCRYPTED_CONNECTION_FAILED:
				showDialog(DIALOG_VERIFY_ENCRYPTED_CONNECTION_FAILED);
				return;
			case RESULT_AUTHENTICATION_FAILURE:
				if (!confirmOnly)
				{
					showDialog(DIALOG_VERIFY_ENCRYPTED_CONNECTION_FAILED_HOST);
					return;
				}
				// in confirm mode the failure is returned to the client
			case RESULT_VERIFIED:
				// save the password
				if (!confirmOnly && result == RESULT_VERIFIED)
				{
					storePassword(account, password);
					// -1 is the "no notification" value set in onCreate.
					if (notificationId != -1)
					{
						((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(notificationId);
					}
					Toast.makeText(getApplicationContext(), StringRes.davauthenticator_verification_successful, Toast.LENGTH_LONG).show();
				}
			case RESULT_USER_CANCELLED:
				Intent intent = new Intent();
				if (confirmOnly)
				{
					// only return the result
					intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, (result == RESULT_VERIFIED));
				}
				else
				{
					intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
					intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);

					// The entered password is returned as the auth token only on success, and only
					// when the client set "return".
					if (returnAuthToken && result == RESULT_VERIFIED)
					{
						intent.putExtra(AccountManager.KEY_AUTHTOKEN, password);
					}
				}
				// This hands the extras to the AccountManager response that started this activity.
				setAccountAuthenticatorResult(intent.getExtras());
				// Every outcome except the Cancel button gives RESULT_OK, even a failed check in
				// confirm mode; the boolean extra carries the outcome there.
				setResult(result == RESULT_USER_CANCELLED ? RESULT_CANCELED : RESULT_OK, intent);
				finish();
				break;
			default:
				// Codes this class does not know keep the activity open and go to the subclass.
				onUnhandledResult(result);
				break;
		}

	}


	/**
	 * Called with any verification result this class doesn't handle itself.
	 * 
	 * @param result
	 *            the result returned by {@link #verifyPassword(Account, String)}
	 */
	protected abstract void onUnhandledResult(int result);


	// inherit package visibility
	static final String EXTRA_ACCOUNT = "account";
	final static String EXTRA_CONFIRM = "confirm";

	/**
	 * Ids for showDialog/onCreateDialog; they must stay distinct.
	 */
	private final static int DIALOG_VERIFY_PASSWORD = 1;
	private final static int DIALOG_VERIFICATION_FAILED = 2;
	private final static int DIALOG_VERIFY_ENCRYPTED_CONNECTION_FAILED = 3;
	private final static int DIALOG_VERIFY_ENCRYPTED_CONNECTION_FAILED_HOST = 4;
	private final static String EXTRA_ICON = "icon";
	private final static String EXTRA_LABEL = "label";
	private final static String EXTRA_RETURN = "return";
	private final static String EXTRA_PASSWORD = AccountManager.KEY_PASSWORD;

	/**
	 * Internal codes from verifyPassword, plus RESULT_USER_CANCELLED from the Cancel button.
	 * finishWithResult maps them to RESULT_OK or RESULT_CANCELED.
	 */
	private final static int RESULT_VERIFIED = 0;
	private final static int RESULT_AUTHENTICATION_FAILURE = 1;
	private final static int RESULT_IO_ERROR = 2;
	private final static int RESULT_ENCRYPTED_CONNECTION_FAILED = 3;
	private final static int RESULT_USER_CANCELLED = 4;

}
