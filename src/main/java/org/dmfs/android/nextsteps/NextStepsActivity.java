/*
 * Shows a list of next steps whose class names come from the NEXT_STEPS string array resource.
 * start() launches the activity only when that array is non-empty, passing the title, message and
 * account as extras, which onCreate reads. Each onResume runs a LoadNextStepsTask. The task builds
 * each class by reflection through its (Context, Account) constructor, keeps the steps that report
 * themselves available, and inflates one item view per step into the container. Buttons carry
 * their step as a tag, and onActionButtonClick starts the intent that step builds.
 */
package org.dmfs.android.nextsteps;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import app.ids.main.IdRes;
import app.ids.main.LayoutRes;
import app.ids.main.MenuRes;
import app.ids.main.PatternResourceIds;

import logging.Logger;

import steps.NextStep;

/**
 * Displays a succession of configuration actions that the user should do next.
 * 
 *
 */
public class NextStepsActivity extends Activity
{
	private static final String TAG = "NextStepsActivity";

	private LinearLayout container;
	private Account account;


	/**
	 * Calls the named class's public (Context, Account) constructor. Any reflection failure,
	 * including an exception thrown by that constructor, is logged and gives null, which the
	 * loading task skips.
	 */
	private static NextStep createNextStep(Context context, Account account, String classname)
	{
		try
		{
			return (NextStep) Class.forName(classname).getConstructor(new Class[] { Context.class, Account.class })
				.newInstance(new Object[] { context, account });
		}
		catch (ClassNotFoundException | NoSuchMethodException | IllegalArgumentException | InstantiationException | IllegalAccessException
			| InvocationTargetException e)
		{
			Logger.warn(TAG, "could not instantiate next step class");
			return null;
		}
	}


	/**
	 * Start the activity. The NextSteps activity is only started if any next steps are configured.
	 * 
	 * @param context
	 *            A {@link Context}.
	 * @param title
	 *            The title.
	 * @param description
	 *            A description.
	 * @param account
	 *            The {@link Account} currently setup.
	 */
	public static void start(Context context, String title, String description, Account account)
	{

		String[] wizClassNames = context.getResources().getStringArray(PatternResourceIds.NEXT_STEPS);

		// A null or empty array means there is nothing to show, so the activity is not launched.
		if (wizClassNames == null || wizClassNames.length == 0)
		{
			return;
		}

		Intent intent = new Intent(context, NextStepsActivity.class);
		intent.putExtra("org.dmfs.android.nextsteps.TITLE", title);
		intent.putExtra("org.dmfs.android.nextsteps.MESSAGE", description);
		intent.putExtra("org.dmfs.android.nextsteps.ACCOUNT", account);
		context.startActivity(intent);
	}


	public void onActionButtonClick(View view)
	{
		// Only buttons set up in onPostExecute carry a NextStep tag; clicks on other views do
		// nothing. The intent is built anew on each click, and a null intent starts nothing.
		Object tag = view.getTag();
		if (tag instanceof NextStep)
		{
			Intent intent = ((NextStep) tag).createIntent();
			if (intent != null)
			{
				startActivity(intent);
			}
		}
	}


	public void onClose(View view)
	{
		finish();
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	@TargetApi(11)
	public void onCreate(Bundle savedInstanceState)
	{
		String[] wizClassNames = getResources().getStringArray(PatternResourceIds.NEXT_STEPS);

		// With no steps configured, the activity closes at once, but super.onCreate must still be
		// called, as Android requires.
		if (wizClassNames == null || wizClassNames.length == 0)
		{
			super.onCreate(savedInstanceState);
			finish();
		}
		else
		{
			// This must come before setContentView. It enables the title bar spinner that the
			// loading task turns on and off.
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			super.onCreate(savedInstanceState);
			setContentView(LayoutRes.NEXT_STEPS_ACTIVITY);
			TextView title = (TextView) findViewById(android.R.id.title);
			TextView description = (TextView) findViewById(android.R.id.message);
			container = (LinearLayout) findViewById(IdRes.CONTAINER);
			Intent intent = getIntent();
			String titleString = intent.getStringExtra("org.dmfs.android.nextsteps.TITLE");
			String descriptionString = intent.getStringExtra("org.dmfs.android.nextsteps.MESSAGE");
			// The account is null when the extra is missing, and it is passed unchanged to each
			// step constructor.
			account = (Account) intent.getParcelableExtra("org.dmfs.android.nextsteps.ACCOUNT");
			title.setText(titleString);
			// The message is parsed as HTML, and the movement method makes its links clickable.
			description.setText(Html.fromHtml(descriptionString));
			description.setMovementMethod(LinkMovementMethod.getInstance());
		}

		Logger.info(TAG, "finished NextSteps");

	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(MenuRes.NEXT_STEPS_MENU, menu);

		return super.onCreateOptionsMenu(menu);
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == IdRes.CLOSE)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onResume()
	{
		super.onResume();
		// Reloads the list on every resume, so each step's availability is checked again when the
		// user returns, for example after following a step's intent.
		new LoadNextStepsTask(this, account).execute((Void) null);
	}

	private class LoadNextStepsTask extends AsyncTask<Void, Void, List<NextStep>>
	{

		private final WeakReference<NextStepsActivity> activityRef;
		private final Account account;


		public LoadNextStepsTask(NextStepsActivity activity, Account account)
		{
			activityRef = new WeakReference<NextStepsActivity>(activity);
			this.account = account;
		}


		@Override
		protected List<NextStep> doInBackground(Void... params)
		{
			// Steps are built in the array's order, which also becomes their display order.
			String[] wizClassNames = getResources().getStringArray(PatternResourceIds.NEXT_STEPS);
			List<NextStep> result = new ArrayList<NextStep>();

			for (String classname : wizClassNames)
			{
				// The activity is checked again before each instantiation. If it is gone, the
				// whole load is abandoned and null is returned.
				NextStepsActivity activity = activityRef.get();
				if (activity == null)
				{
					// activity reference lost
					return null;
				}

				NextStep nextStep = createNextStep(activity, account, classname);
				// Drops steps that failed to instantiate or that report themselves unavailable.
				if (nextStep != null && nextStep.isAvailable())
				{
					result.add(nextStep);
				}
			}
			return result;
		}


		@Override
		protected void onPreExecute()
		{
			// do nothing if the activity reference was lost
			NextStepsActivity activity = activityRef.get();
			if (activity == null)
			{
				return;
			}

			activity.setProgressBarIndeterminateVisibility(true);
			// Removes the previous items so the spinner shows over an empty list while loading.
			activity.container.removeAllViews();
		}


		@Override
		protected void onPostExecute(List<NextStep> result)
		{
			NextStepsActivity activity = activityRef.get();
			// A null result means the activity was lost during loading, so nothing is drawn.
			if (result == null || activity == null)
			{
				// do nothing if result is null, which can happen if the activity reference was lost.
				return;
			}

			LayoutInflater inflater = LayoutInflater.from(activity);

			activity.container.removeAllViews();

			for (NextStep nextStep : result)
			{
				// Passing false for attachToRoot gives the view the container's layout params
				// without attaching it; addView below attaches it.
				View view = inflater.inflate(LayoutRes.NEXT_STEP_ITEM, activity.container, false);
				((TextView) view.findViewById(android.R.id.text1)).setText(nextStep.title());
				TextView description = (TextView) view.findViewById(android.R.id.text2);
				description.setText(Html.fromHtml(nextStep.description()));
				description.setMovementMethod(LinkMovementMethod.getInstance());
				TextView button = (TextView) view.findViewById(android.R.id.button1);
				View optionalView = view.findViewById(IdRes.OPTIONAL_VIEW);
				// createIntent is called here only to test for null. A step without an intent gets
				// no button, and its optional view, if the layout has one, is hidden but keeps its
				// space (INVISIBLE, not GONE).
				if (nextStep.createIntent() == null)
				{
					button.setVisibility(View.GONE);
					if (optionalView != null)
					{
						optionalView.setVisibility(View.INVISIBLE);
					}
				}
				else
				{
					// The tag is how onActionButtonClick finds the step when the button is
					// pressed.
					button.setTag(nextStep);
					button.setText(nextStep.buttonText());
				}

				activity.container.addView(view);
			}

			// The spinner stops only after every item has been added.
			activity.setProgressBarIndeterminateVisibility(false);
		}

	}
}
