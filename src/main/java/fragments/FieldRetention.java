package fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.lang.reflect.Field;

import annotation.NamespacedField;
import annotation.PersistKey;

/**
 * Restores and keeps the fields of an activity or fragment that carry {@link PersistKey} (taken from the instance state, else from the intent extras
 * or fragment arguments) or {@link NamespacedField} (taken from the instance state, permanent ones also from shared preferences).
 */
public final class FieldRetention
{
	private FieldRetention()
	{
	}


	/**
	 * Sets the annotated fields of the target.
	 *
	 * @param savedState
	 *         The saved instance state or null.
	 * @param arguments
	 *         The intent extras or fragment arguments or null.
	 * @param prefs
	 *         The preferences permanent fields are kept in.
	 */
	public static void restore(Object target, Bundle savedState, Bundle arguments, SharedPreferences prefs)
	{
		for (Field field : target.getClass().getDeclaredFields())
		{
			String key;
			Bundle source = null;
			Object value = null;
			boolean found = false;
			PersistKey persistKey = field.getAnnotation(PersistKey.class);
			NamespacedField namespaced = field.getAnnotation(NamespacedField.class);
			if (persistKey != null)
			{
				key = persistKey.key().isEmpty() ? field.getName() : persistKey.key();
				if (savedState != null && savedState.containsKey(key))
				{
					source = savedState;
				}
				else if (arguments != null && arguments.containsKey(key))
				{
					source = arguments;
				}
			}
			else if (namespaced != null)
			{
				key = namespacedKey(target, field, namespaced);
				if (savedState != null && savedState.containsKey(key))
				{
					source = savedState;
				}
				else if (namespaced.permanent() && prefs != null && prefs.contains(key))
				{
					value = prefs.getAll().get(key);
					found = true;
				}
			}
			else
			{
				continue;
			}
			if (source != null)
			{
				value = source.get(key);
				found = true;
			}
			if (!found)
			{
				continue;
			}
			try
			{
				field.setAccessible(true);
				if (value != null || !field.getType().isPrimitive())
				{
					field.set(target, value);
				}
			}
			catch (IllegalAccessException | IllegalArgumentException e)
			{
				// keep the field's initial value
			}
		}
	}


	/**
	 * Writes the annotated fields into the instance state (if not null) and the permanent ones into the preferences (if not null).
	 */
	public static void retain(Object target, Bundle outState, SharedPreferences prefs)
	{
		SharedPreferences.Editor editor = null;
		for (Field field : target.getClass().getDeclaredFields())
		{
			PersistKey persistKey = field.getAnnotation(PersistKey.class);
			NamespacedField namespaced = field.getAnnotation(NamespacedField.class);
			if (persistKey == null && namespaced == null)
			{
				continue;
			}
			Object value;
			try
			{
				field.setAccessible(true);
				value = field.get(target);
			}
			catch (IllegalAccessException e)
			{
				continue;
			}
			String key = persistKey != null ? (persistKey.key().isEmpty() ? field.getName() : persistKey.key()) : namespacedKey(target, field,
				namespaced);
			if (outState != null)
			{
				put(outState, key, value);
			}
			if (namespaced != null && namespaced.permanent() && prefs != null)
			{
				if (editor == null)
				{
					editor = prefs.edit();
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
		if (editor != null)
		{
			editor.apply();
		}
	}


	private static void put(Bundle bundle, String key, Object value)
	{
		if (value == null)
		{
			bundle.remove(key);
		}
		else if (value instanceof Integer)
		{
			bundle.putInt(key, (Integer) value);
		}
		else if (value instanceof Boolean)
		{
			bundle.putBoolean(key, (Boolean) value);
		}
		else if (value instanceof Long)
		{
			bundle.putLong(key, (Long) value);
		}
		else if (value instanceof String)
		{
			bundle.putString(key, (String) value);
		}
		else if (value instanceof Parcelable)
		{
			bundle.putParcelable(key, (Parcelable) value);
		}
		else if (value instanceof Serializable)
		{
			bundle.putSerializable(key, (Serializable) value);
		}
	}


	private static String namespacedKey(Object target, Field field, NamespacedField annotation)
	{
		String name = annotation.key().isEmpty() ? field.getName() : annotation.key();
		String ns = ".".equals(annotation.classNS()) ? target.getClass().getName() : annotation.classNS();
		return ns + ":" + name;
	}
}
