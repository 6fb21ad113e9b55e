package org.dmfs.draterix.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import logging.Logger;

import org.dmfs.bugNotifications.BugNotification;

import app.ids.main.PreferenceResources;

/**
 * This class is responsible for displaying debug preferences. Call it from the normal preference activity.
 */
public class DebugPreferenceEditor extends PreferenceActivity
{
	private static final String TAG = "org.dmfs.draterix.sync.DebugPreferenceEditor";
	private SharedPreferences sharedPreferences;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// get shared preferences
		String name = getApplicationContext().getPackageName() + "_preferences";
		sharedPreferences = getSharedPreferences(name, Context.MODE_PRIVATE);

		addPreferencesFromResource(PreferenceResources.debugPreferences);
		CheckBoxPreference logToFile = (CheckBoxPreference) findPreference("debug_options_log_to_file");
		// load current settings, log level 8 means file logging is off
		logToFile.setChecked(Integer.parseInt(sharedPreferences.getString("file_log_level", String.valueOf(8))) != 8);
		// set listener for this
		logToFile.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// Save the value as String
				editor.putString("file_log_level", String.valueOf((Boolean) newValue ? 2 : 8));
				editor.commit();
				return true;
			}
		});

		// Get log files from {@link Logger} and add them to category debug_options_log_files
		String[] logFiles = Logger.listLogFiles(this);
		// The log file category is only filled when at least one file exists.
		if (logFiles != null && logFiles.length > 0)
		{
			PreferenceCategory logFileCategory = (PreferenceCategory) findPreference("debug_options_log_files");
			for (String logFile : logFiles)
			{
				Preference preference = new Preference(this);
				// The title is the file name; the click listener uses it to open the file again.
				preference.setTitle(logFile);
				preference.setOnPreferenceClickListener(logFileClickListener);
				logFileCategory.addPreference(preference);
			}
		}

	}

	/**
	 * Listener for clicks on a log file preference. It shows a dialog that displays the contents of the log file.
	 */
	Preference.OnPreferenceClickListener logFileClickListener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			try
			{
				String logName = preference.getTitle().toString();

				InputStream logStream = Logger.openLogStream(DebugPreferenceEditor.this, logName);
				ByteArrayOutputStream logData = new ByteArrayOutputStream();
				byte[] buffer = new byte[65536];
				// Reads the whole file into memory in 64 KiB chunks until read returns -1 at end
				// of stream.
				int length = logStream.read(buffer, 0, buffer.length);
				while (length > 0)
				{
					logData.write(buffer, 0, length);
					length = logStream.read(buffer, 0, buffer.length);
				}

				logStream.close();

				BugNotification.Builder bugNotificationBuilder = new BugNotification.Builder(DebugPreferenceEditor.this);
				bugNotificationBuilder.setTitle("Log " + logName);
				// toString decodes the bytes with the platform default charset.
				bugNotificationBuilder.setMessage(logData.toString());
				bugNotificationBuilder.setForceEnable(true);
				bugNotificationBuilder.setShowSendButton(true);
				bugNotificationBuilder.display(false);
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// Read errors are only printed; the click still counts as handled.
			return true;
		}
	};

}
