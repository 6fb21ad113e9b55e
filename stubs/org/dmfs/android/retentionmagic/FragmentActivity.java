// Stands in for org.dmfs.android.retentionmagic.FragmentActivity (the retention-magic library): an activity that fills
// its fields annotated with annotation.PersistKey from the intent extras and keeps those annotated with
// annotation.NamespacedField across restarts, in the instance state or, if permanent, in the
// activity's shared preferences. Hands on to androidx.fragment.app.FragmentActivity (stand-in over android.app.Activity).
package org.dmfs.android.retentionmagic;

import android.content.SharedPreferences;
import android.os.Bundle;

import java.lang.reflect.Field;

import annotation.NamespacedField;
import annotation.PersistKey;


public class FragmentActivity extends androidx.fragment.app.FragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = getSharedPreferences(getClass().getName(), MODE_PRIVATE);
		for (Field field : getClass().getDeclaredFields())
		{
			// fields with annotation.PersistKey are the activity's parameters: taken from the intent extras
			PersistKey parameter = field.getAnnotation(PersistKey.class);
			Bundle extras = getIntent() == null ? null : getIntent().getExtras();
			String parameterKey = parameter == null || parameter.key().isEmpty() ? field.getName() : parameter.key();
			if (parameter != null && extras != null && extras.containsKey(parameterKey))
			{
				try
				{
					field.setAccessible(true);
					field.set(this, extras.get(parameterKey));
				}
				catch (IllegalAccessException | IllegalArgumentException e)
				{
					// keep the field's initial value
				}
				continue;
			}
			NamespacedField annotation = field.getAnnotation(NamespacedField.class);
			if (annotation == null)
			{
				continue;
			}
			String key = key(field, annotation);
			try
			{
				field.setAccessible(true);
				if (savedInstanceState != null && savedInstanceState.containsKey(key))
				{
					field.set(this, savedInstanceState.get(key));
				}
				else if (annotation.permanent() && prefs.contains(key))
				{
					field.set(this, prefs.getAll().get(key));
				}
			}
			catch (IllegalAccessException | IllegalArgumentException e)
			{
				// keep the field's initial value
			}
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		retain(outState);
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		retain(null);
	}


	private void retain(Bundle outState)
	{
		SharedPreferences.Editor editor = null;
		for (Field field : getClass().getDeclaredFields())
		{
			NamespacedField annotation = field.getAnnotation(NamespacedField.class);
			if (annotation == null)
			{
				continue;
			}
			String key = key(field, annotation);
			try
			{
				field.setAccessible(true);
				Object value = field.get(this);
				if (outState != null)
				{
					if (value instanceof Integer)
					{
						outState.putInt(key, (Integer) value);
					}
					else if (value instanceof Boolean)
					{
						outState.putBoolean(key, (Boolean) value);
					}
					else if (value instanceof Long)
					{
						outState.putLong(key, (Long) value);
					}
					else if (value instanceof String)
					{
						outState.putString(key, (String) value);
					}
				}
				else if (annotation.permanent())
				{
					if (editor == null)
					{
						editor = getSharedPreferences(getClass().getName(), MODE_PRIVATE).edit();
					}
					if (value == null)
					{
						editor.remove(key);
					}
					else if (value instanceof Integer)
					{
						editor.putInt(key, (Integer) value);
					}
					else if (value instanceof Boolean)
					{
						editor.putBoolean(key, (Boolean) value);
					}
					else if (value instanceof Long)
					{
						editor.putLong(key, (Long) value);
					}
					else if (value instanceof String)
					{
						editor.putString(key, (String) value);
					}
				}
			}
			catch (IllegalAccessException e)
			{
				// not retained
			}
		}
		if (editor != null)
		{
			editor.apply();
		}
	}


	private String key(Field field, NamespacedField annotation)
	{
		String name = annotation.key().isEmpty() ? field.getName() : annotation.key();
		String ns = ".".equals(annotation.classNS()) ? getClass().getName() : annotation.classNS();
		return ns + ":" + name;
	}
}
