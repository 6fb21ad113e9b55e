package org.dmfs.android.contactutils.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.CheckBox;
import android.widget.LinearLayout;

/**
 * The row of an account list. The list view checks and unchecks the row, the row shows that in its check box.
 */
public class AccountItemView extends LinearLayout implements Checkable
{
	private boolean mChecked;


	public AccountItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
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
