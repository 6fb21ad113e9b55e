/*
 * Shows a preference screen loaded from a resource and uses it as a form for string settings
 * passed in and out through the intent extra "org.dmfs.authenticator.SetupOptionsActivity.VALUES".
 * On first creation, restorePreferences walks the preference tree and copies matching bundle
 * entries onto list, checkbox and edit-text preferences. Pressing back runs savePreferences over
 * the same tree and returns the resulting bundle with RESULT_OK. Both walks recurse into nested
 * groups and match entries by preference key, so bundle keys must equal the keys in the preference
 * resource. Checkbox states travel as the strings "true" and "false".
 */
package org.dmfs.android.authenticator;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.text.TextUtils;

import app.ids.main.PreferenceResources;

/**
 * Generic activity to display setup options. The values are passed in and returned as a {@link Bundle} of strings.
 *
 */
public class SetupOptionsActivity extends PreferenceActivity
{

    /**
     * Keeps a list preference's summary showing the label of the chosen entry. It looks up the new
     * value's index among the entry values and shows the entry at that index, so the new value
     * must be one of the entry values. Returning true lets the change be stored.
     */
    private final Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener()
    {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            if (preference instanceof ListPreference)
            {
                ((ListPreference) preference).setSummary(((ListPreference) preference).getEntries()[((ListPreference) preference).findIndexOfValue((String) newValue)]);
            }
            return true;
        }
    };


    /**
     * Recurses depth first through groups. A key missing from stored, or a null stored bundle,
     * leaves the preference at its resource default.
     */
    private void restorePreferences(PreferenceGroup preferences, Bundle stored)
    {
        for (int i = 0, count = preferences.getPreferenceCount(); i < count; ++i)

        {
            Preference preference = preferences.getPreference(i);
            if (preference instanceof PreferenceGroup)
            {
                restorePreferences((PreferenceGroup) preference, stored);
            }
            else if (preference instanceof ListPreference)
            {
                ListPreference listPreference = (ListPreference) preference;
                String key = listPreference.getKey();
                if (stored != null && stored.containsKey(key))
                {
                    listPreference.setValue(stored.getString(key));
                }
                // Only list preferences without a summary from the resource get the live summary,
                // which is seeded here with the current entry label.
                if (TextUtils.isEmpty(listPreference.getSummary()))
                {
                    listPreference.setOnPreferenceChangeListener(summaryUpdater);
                    listPreference.setSummary(listPreference.getEntry());
                }
            }
            else if (preference instanceof CheckBoxPreference)
            {
                CheckBoxPreference checkboxPreference = (CheckBoxPreference) preference;
                String key = preference.getKey();
                if (stored != null && stored.containsKey(key))
                {
                    // Boolean.parseBoolean treats any string other than a case-insensitive "true",
                    // including null, as false.
                    checkboxPreference.setChecked(Boolean.parseBoolean(stored.getString(key)));
                }
            }
            else if (preference instanceof EditTextPreference)
            {
                EditTextPreference editTextPreference = (EditTextPreference) preference;
                String key = preference.getKey();
                if (stored != null && stored.containsKey(key))
                {
                    editTextPreference.setText(stored.getString(key));
                }
            }
        }
    }


    /**
     * Writes one string per list, checkbox or edit-text preference into settings under its key,
     * overwriting any earlier entry with that key. A value may be null when the preference has
     * none.
     */
    private void savePreferences(PreferenceGroup preferences, Bundle settings)
    {
        for (int i = 0, count = preferences.getPreferenceCount(); i < count; ++i)

        {
            Preference preference = preferences.getPreference(i);
            if (preference instanceof PreferenceGroup)
            {
                savePreferences((PreferenceGroup) preference, settings);
            }
            else
            {
                String key;
                String value;

                if (preference instanceof ListPreference)
                {
                    ListPreference listPreference = (ListPreference) preference;
                    key = listPreference.getKey();
                    value = listPreference.getValue();
                }
                else if (preference instanceof CheckBoxPreference)
                {
                    CheckBoxPreference checkboxPreference = (CheckBoxPreference) preference;
                    key = checkboxPreference.getKey();
                    value = Boolean.toString(checkboxPreference.isChecked());
                }
                else if (preference instanceof EditTextPreference)
                {
                    EditTextPreference editTextPreference = (EditTextPreference) preference;
                    key = editTextPreference.getKey();
                    value = editTextPreference.getText();
                }
                else
                {
                    // save nothing
                    continue;
                }

                settings.putString(key, value);
            }
        }
    }


    @Override
    public void onBackPressed()
    {

        Intent result = new Intent();

        // Starting from the bundle that was passed in keeps entries that no shown preference
        // covers, so they reach the caller unchanged.
        Bundle settings = getIntent().getBundleExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES");
        if (settings == null)
        {
            settings = new Bundle();
        }

        savePreferences(getPreferenceScreen(), settings);

        result.putExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES", settings);

        // Leaving through back reports RESULT_OK together with the collected values.
        setResult(RESULT_OK, result);
        finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(PreferenceResources.setupOptions);

        // Intent values are applied only on first creation, so a recreated activity does not apply
        // them again over the restored screen state.
        if (savedInstanceState == null)
        {
            Intent callback = getIntent();

            restorePreferences(getPreferenceScreen(), callback.getBundleExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES"));
        }
    }

}
