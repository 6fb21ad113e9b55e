package org.dmfs.android.contactutils.gui;

import androidx.fragment.app.FragmentActivity;
import android.os.Bundle;

/**
 * Shows the progress of the contact copy; the import notification opens it.
 */
public class DisplayProgressActivity extends FragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null)
		{
			getFragmentManager().beginTransaction().add(android.R.id.content, new CopyProgressFragment()).commit();
		}
	}
}
