package photo;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.content.res.AssetFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Reads the full-size contact photos the contacts provider keeps as files, and knows the largest photo size the provider takes.
 */
public final class PhotoCache
{
	private static PhotoCache instance;
	private final Context context;
	private int maxSize = 720;


	private PhotoCache(Context context)
	{
		this.context = context;
		if (context != null)
		{
			try
			{
				Cursor c = context.getContentResolver().query(ContactsContract.DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI,
					new String[] { ContactsContract.DisplayPhoto.DISPLAY_MAX_DIM }, null, null, null);
				if (c != null)
				{
					try
					{
						if (c.moveToFirst() && c.getInt(0) > 0)
						{
							maxSize = c.getInt(0);
						}
					}
					finally
					{
						c.close();
					}
				}
			}
			catch (RuntimeException e)
			{
				// keep the default
			}
		}
	}


	public static synchronized void init(Context context)
	{
		if (instance == null || instance.context == null)
		{
			instance = new PhotoCache(context.getApplicationContext());
		}
	}


	public static synchronized PhotoCache getInstance()
	{
		if (instance == null)
		{
			instance = new PhotoCache(null);
		}
		return instance;
	}


	/**
	 * The largest width and height of a stored photo.
	 */
	public int getMaxSize()
	{
		return maxSize;
	}


	/**
	 * The bytes of the full-size photo file with the given id, or {@code null}.
	 */
	public byte[] getPhoto(long photoFileId)
	{
		if (context == null || photoFileId < 0)
		{
			return null;
		}
		Uri uri = android.content.ContentUris.withAppendedId(ContactsContract.DisplayPhoto.CONTENT_URI, photoFileId);
		try
		{
			AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
			if (fd == null)
			{
				return null;
			}
			InputStream in = fd.createInputStream();
			try
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, n);
				}
				return out.toByteArray();
			}
			finally
			{
				in.close();
				fd.close();
			}
		}
		catch (IOException | RuntimeException e)
		{
			return null;
		}
	}


	/**
	 * The hex digest of the full-size photo file with the given id, or {@code null}.
	 */
	public String digestOf(String algorithm, long photoFileId)
	{
		byte[] photo = getPhoto(photoFileId);
		if (photo == null)
		{
			return null;
		}
		try
		{
			StringBuilder result = new StringBuilder();
			for (byte b : MessageDigest.getInstance(algorithm).digest(photo))
			{
				result.append(String.format("%02x", b));
			}
			return result.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			return null;
		}
	}
}
