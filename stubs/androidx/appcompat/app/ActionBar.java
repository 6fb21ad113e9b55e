// Stand-in for androidx.appcompat.app.ActionBar (AndroidX AppCompat, served only as an AAR; the code
// calls it by shortened member names). Hands on to the framework's android.app.ActionBar.
package androidx.appcompat.app;

public class ActionBar
{
	private final android.app.ActionBar mActionBar;


	ActionBar(android.app.ActionBar actionBar)
	{
		mActionBar = actionBar;
	}


	/**
	 * setDisplayHomeAsUpEnabled(boolean).
	 */
	public void m(boolean showHomeAsUp)
	{
		mActionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}


	/**
	 * setDisplayShowTitleEnabled(boolean).
	 */
	public void o(boolean showTitle)
	{
		mActionBar.setDisplayShowTitleEnabled(showTitle);
	}


	/**
	 * setElevation(float).
	 */
	public void p(float elevation)
	{
		mActionBar.setElevation(elevation);
	}


	/**
	 * setHomeAsUpIndicator(int).
	 */
	public void q(int resId)
	{
		mActionBar.setHomeAsUpIndicator(resId);
	}


	/**
	 * setTitle(CharSequence).
	 */
	public void s(CharSequence title)
	{
		mActionBar.setTitle(title);
	}
}
