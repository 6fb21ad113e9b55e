package entities;

import android.content.Context;
import android.content.res.Resources;


/**
 * The resources a notification description is read with: the app's {@link Resources} and package.
 */
public final class ReminderEntity
{
	private final Context mContext;


	public ReminderEntity(Context context)
	{
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}


	Resources resources()
	{
		return mContext.getResources();
	}


	/**
	 * Returns the text of a description attribute: the string it refers to or the literal value.
	 */
	public CharSequence text(android.content.res.XmlResourceParser parser, String name)
	{
		int id = parser.getAttributeResourceValue(null, name, 0);
		return id != 0 ? mContext.getText(id) : parser.getAttributeValue(null, name);
	}


	public String packageName()
	{
		return mContext.getPackageName();
	}
}
