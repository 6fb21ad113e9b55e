/*
 * Shows a preference screen loaded from a resource, pre-filled from a Bundle sent by the caller,
 * and returns the edited values when Back is pressed. restoreValues and saveValues walk the same
 * preference tree recursively, nested groups included. They handle only list and checkbox
 * preferences and key each value by the preference key. Every value travels as a string: list
 * values as they are, checkbox state as "true" or "false". The returned Bundle can therefore be
 * passed back in on a later launch under the same extra key.
 */
package org.dmfs.authenticator;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.text.TextUtils;

import caldav.res.StyleIds;

/**
 * A preference activity that presents setup options and returns the chosen values to the caller.
 *
 */
public class SetupOptionsActivity extends PreferenceActivity
{
	/**
	 * Keeps a list preference's summary equal to the label of its newly selected entry; returning
	 * true lets the change be stored.
	 */
	private final Preference.OnPreferenceChangeListener summaryChangeListener = new Preference.OnPreferenceChangeListener()
	{

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			if (preference instanceof ListPreference)
			{
				ListPreference listPreference = (ListPreference) preference;
				// Maps the new value to its index in the value array and shows the entry label at
				// that index; for example, a value at index 1 shows the second label.
				listPreference.setSummary(listPreference.getEntries()[listPreference.findIndexOfValue((String) newValue)]);
			}
			return true;
		}
	};


	/**
	 * Restore the values from the given {@link Bundle} and recursively process any inner {@link PreferenceGroup}.
	 */
	private void restoreValues(PreferenceGroup group, Bundle values)
	{
		for (int i = 0, count = group.getPreferenceCount(); i < count; ++i)
		{
			Preference preference = group.getPreference(i);

			if (preference instanceof PreferenceGroup)
			{
				restoreValues((PreferenceGroup) preference, values);
			}
			else if (preference instanceof ListPreference)
			{
				ListPreference lp = (ListPreference) preference;

				// Only list preferences without a summary from the resource get the live-summary
				// listener; existing summaries are left as they are.
				if (TextUtils.isEmpty(lp.getSummary()))
				{
					lp.setOnPreferenceChangeListener(summaryChangeListener);
					lp.setSummary(lp.getEntry());
				}

				String key = lp.getKey();
				// A null Bundle or an absent key leaves the preference at its current value.
				if (values != null && values.containsKey(key))
				{
					lp.setValue(values.getString(key));
					// The identity check tells whether this preference got the listener above;
					// setValue does not call the listener, so the summary is refreshed here
					// instead.
					if (lp.getOnPreferenceChangeListener() == summaryChangeListener)
					{
						lp.setSummary(lp.getEntry());
					}
				}
			}
			else if (preference instanceof CheckBoxPreference)
			{
				CheckBoxPreference cbp = (CheckBoxPreference) preference;

				String key = preference.getKey();
				if (values != null && values.containsKey(key))
				{
					// Any string other than "true" (case ignored) unchecks the box, and so does a
					// null value stored under the key.
					cbp.setChecked(Boolean.parseBoolean(values.getString(key)));
				}
			}
		}
	}


	/**
	 * Save the current values from {@link ListPreference}s and {@link CheckBoxPreference}s in a second {@link Bundle} (to be returned to the caller).
	 */
	private void saveValues(PreferenceGroup group, Bundle values)
	{
		for (int i = 0, count = group.getPreferenceCount(); i < count; ++i)
		{
			Preference preference = group.getPreference(i);

			if (preference instanceof PreferenceGroup)
			{
				saveValues((PreferenceGroup) preference, values);
			}
			else if (preference instanceof ListPreference)
			{
				ListPreference lp = (ListPreference) preference;
				// A list with no selection stores null under its key.
				values.putString(lp.getKey(), lp.getValue());
			}
			else if (preference instanceof CheckBoxPreference)
			{
				CheckBoxPreference cbp = (CheckBoxPreference) preference;
				values.putString(cbp.getKey(), Boolean.toString(cbp.isChecked()));
			}
		}
	}


	/**
	 * Back is the only path that returns values, always with RESULT_OK; finishing any other way
	 * keeps the default canceled result with no data.
	 */
	@Override
	public void onBackPressed()
	{
		Intent data = new Intent();
		Bundle values = new Bundle();
		saveValues(getPreferenceScreen(), values);

		data.putExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES", values);

		setResult(RESULT_OK, data);
		finish();
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(StyleIds.SETUP_OPTIONS);

		if (savedInstanceState == null)
		{
			// only restore values on first launch. Otherwise we keep whatever is there.
			Intent intent = getIntent();
			// When the caller passed no Bundle, the values argument is null, and restoreValues
			// then only sets up list summaries.
			restoreValues(getPreferenceScreen(), intent.getBundleExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES"));
		}
	}

}
