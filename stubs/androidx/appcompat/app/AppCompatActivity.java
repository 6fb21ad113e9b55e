// Stand-in for androidx.appcompat.app.AppCompatActivity (AndroidX AppCompat, served only as an AAR).
// Hands on to the framework's android.app.Activity and its action bar.
package androidx.appcompat.app;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity
{
	/**
	 * Makes the toolbar this activity's action bar.
	 */
	public void setSupportActionBar(Toolbar toolbar)
	{
		if (toolbar != null)
		{
			setActionBar(toolbar);
		}
	}


	/**
	 * setSupportActionBar(Toolbar).
	 */
	public void T(Toolbar toolbar)
	{
		setSupportActionBar(toolbar);
	}


	/**
	 * The action bar of this activity, or null if it has none.
	 */
	public ActionBar getSupportActionBar()
	{
		android.app.ActionBar actionBar = getActionBar();
		return actionBar == null ? null : new ActionBar(actionBar);
	}


	/**
	 * getSupportActionBar().
	 */
	public ActionBar L()
	{
		return getSupportActionBar();
	}
}
