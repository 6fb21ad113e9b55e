// Stands in for org.dmfs.android.retentionmagic.FragmentActivity (the retention-magic library): an activity that fills
// its fields annotated with annotation.PersistKey from the intent extras and keeps those annotated with
// annotation.NamespacedField across restarts, in the instance state or, if permanent, in the
// activity's shared preferences; fragments.FieldRetention does the work. Hands on to androidx.fragment.app.FragmentActivity
// (stand-in over android.app.Activity).
package org.dmfs.android.retentionmagic;

import android.content.SharedPreferences;
import android.os.Bundle;

import fragments.FieldRetention;


public class FragmentActivity extends androidx.fragment.app.FragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		FieldRetention.restore(this, savedInstanceState, getIntent() == null ? null : getIntent().getExtras(), prefs());
	}


	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		FieldRetention.retain(this, outState, null);
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		FieldRetention.retain(this, null, prefs());
	}


	private SharedPreferences prefs()
	{
		return getSharedPreferences(getClass().getName(), MODE_PRIVATE);
	}
}
