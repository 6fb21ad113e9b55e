package steps;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

/**
 * A step the user may take after an account has been set up, shown by the NextStepsActivity. Steps are created by class name with a public
 * (Context, Account) constructor.
 */
public abstract class NextStep
{
	protected final Context mContext;
	protected final Account mAccount;


	public NextStep(Context context, Account account)
	{
		mContext = context;
		mAccount = account;
	}


	/**
	 * The intent the step's button starts, or null if the step has no action.
	 */
	public abstract Intent createIntent();


	public abstract String buttonText();


	public abstract String description();


	public abstract String title();


	/**
	 * Whether the step is shown.
	 */
	public abstract boolean isAvailable();
}
