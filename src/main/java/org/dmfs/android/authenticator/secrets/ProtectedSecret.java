package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.dmfs.obfuscation.ObfuscatorLoader;

/**
 * A set of values that is stored in protected form: the type name, a colon and the encrypted values. A secret
 * restored from its stored form holds no values until {@link #load(Context)} has decrypted them.
 */
public abstract class ProtectedSecret implements Parcelable
{
	private String storedData;


	protected ProtectedSecret()
	{
	}


	protected ProtectedSecret(Context context, Object... values)
	{
		StringBuilder joined = new StringBuilder();
		for (Object value : values)
		{
			if (joined.length() > 0)
			{
				joined.append(',');
			}
			joined.append(value == null ? "-" : "+" + encode(value.toString()));
		}
		storedData = getTypeName() + ":" + ObfuscatorLoader.INSTANCE.encrypt(context, null, joined.toString());
	}


	/**
	 * Takes the stored form of a secret; throws {@link IllegalArgumentException} if it isn't a secret of this type.
	 */
	protected ProtectedSecret(String storedData)
	{
		if (storedData == null || !storedData.startsWith(getTypeName() + ":"))
		{
			throw new IllegalArgumentException("not a " + getTypeName());
		}
		this.storedData = storedData;
	}


	public abstract String getTypeName();


	protected abstract void parseValues(String values);


	/**
	 * Decrypts the stored values into this secret.
	 */
	public void load(Context context)
	{
		parseValues(ObfuscatorLoader.INSTANCE.decrypt(context, null, storedData.substring(getTypeName().length() + 1)));
	}


	/**
	 * Gives a secret restored from a parcel its context back: decrypts its stored values.
	 */
	public void setContext(Context context)
	{
		load(context);
	}


	/**
	 * Splits the decrypted values into exactly count values; throws {@link IllegalArgumentException} for any other
	 * count.
	 */
	public static String[] splitValues(String values, int count)
	{
		String[] parts = values.isEmpty() ? new String[0] : values.split(",", -1);
		if (parts.length != count)
		{
			throw new IllegalArgumentException("expected " + count + " values, got " + parts.length);
		}
		String[] result = new String[count];
		for (int i = 0; i < count; ++i)
		{
			result[i] = parts[i].startsWith("+") ? decode(parts[i].substring(1)) : null;
		}
		return result;
	}


	private static String encode(String value)
	{
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}


	private static String decode(String value)
	{
		try
		{
			return URLDecoder.decode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}


	protected void readFromParcel(Parcel parcel)
	{
		storedData = parcel.readString();
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(storedData);
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	/**
	 * Returns the stored form.
	 */
	@Override
	public String toString()
	{
		return storedData;
	}
}
