package org.dmfs.draterix.lib;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import res.StringResources;

/**
 * This activity evaluates the path of the intent's URI and sets the "show push options" setting accordingly.
 */
public class PushSetterActivtiy extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		if (uri != null && uri.getPath() != null)
		{
			// Only the exact path "/enable" shows the option; any other path hides it.
			boolean enabled = "/enable".equals(uri.getPath());
			getSharedPreferences("push_prefs", Context.MODE_PRIVATE).edit().putBoolean("enable_push", enabled).commit();
			Toast.makeText(this, getString(StringResources.pushToastPrefix) + (enabled ? " push setting visible " : " push setting hidden"), Toast.LENGTH_LONG)
				.show();
		}
		// Always finishes, so the activity never shows a screen of its own.
		finish();
	}
}
