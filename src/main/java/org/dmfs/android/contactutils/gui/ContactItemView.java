package org.dmfs.android.contactutils.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The row of the contact list: the contact's name and a check box that follows the row's checked state, as in an account row.
 */
public class ContactItemView extends AccountItemView
{
	public ContactItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}


	public void setContactName(String name)
	{
		((TextView) findViewById(android.R.id.text1)).setText(name);
	}
}
