package org.dmfs.android.contactutils.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The row of the contact list: the contact's name and a check box that follows the row's checked state.
 */
public class ContactItemView extends LinearLayout implements Checkable
{
	private boolean mChecked;


	public ContactItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}


	public void setContactName(String name)
	{
		((TextView) findViewById(android.R.id.text1)).setText(name);
	}


	@Override
	public void setChecked(boolean checked)
	{
		mChecked = checked;
		((CheckBox) findViewById(android.R.id.checkbox)).setChecked(checked);
	}


	@Override
	public boolean isChecked()
	{
		return mChecked;
	}


	@Override
	public void toggle()
	{
		setChecked(!mChecked);
	}
}
